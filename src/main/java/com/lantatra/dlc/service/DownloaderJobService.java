/*
 * Runs the DLC downloads as a scheduled job. onStartJob reads the DLC list and priority map from
 * the job's transient extras, hands them to a DownloaderServicesHelper and starts it. The job
 * finishes when the helper reports completion. onStopJob stops the helper and asks for a
 * reschedule only if completion has not happened yet.
 */
package com.lantatra.dlc.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.FilesPriorityContainerParcelable;

@TargetApi(26)
public class DownloaderJobService extends JobService {

	private DownloaderServicesHelper helper;
	private boolean reschedule = true;
	private JobParameters jobParams;

	@Override
	public void onCreate() {
		Extension.debug("DownloaderJobService started");
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		jobParams = params;
		helper = new DownloaderServicesHelper(this, new DownloaderServicesHelper.DownloaderHelperCallbacks() {
			@Override
			public void OnDownloaderComplete() {
				Extension.debug("DownloaderJobService finished");
				// Cleared before jobFinished, so a stop that arrives after completion does not ask
				// the system to run the job again.
				reschedule = false;
				jobFinished(jobParams, false);
			}
		});

		// Filled by API26Downloader.createBundle; the same bundle carries both the "dlcsData"
		// string and the "filesPriorityMap" parcelable.
		Bundle bundle = params.getTransientExtras();

		/** wraps bundle classloader to support other Objects parcelation */
		bundle.setClassLoader(FilesPriorityContainerParcelable.class.getClassLoader());
		helper.addDLCs(bundle);

		FilesPriorityContainerParcelable parcel = bundle.getParcelable("filesPriorityMap");

		// Priorities are set after the DLCs are added and before init starts downloading.
		helper.setFilesPriority(parcel.getMap());

		helper.init();

		// Returning true keeps the job running after this method returns, until jobFinished is
		// called from the completion callback.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		helper.stop();
		return reschedule;
	}

	@Override
	public void onDestroy() {
		Extension.debug("DownloaderJobService has been destroyed");
		super.onDestroy();
	}
}
