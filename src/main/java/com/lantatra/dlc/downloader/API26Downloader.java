/*
 * Schedules DLC downloads through Android's JobScheduler. start keeps the DLC list as a JSON
 * string and schedules a job that runs DownloaderJobService only on an unmetered network. The DLC
 * string and the current file-priority map reach the service as the job's transient extras. The
 * job id is fixed, so each schedule call replaces the pending job of that id. This is how
 * updateFilesPriority sends new priorities: it reschedules the whole job, but only after a
 * successful schedule and while the map is not empty.
 */
package com.lantatra.dlc.downloader;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.service.DownloaderJobService;

import java.util.Map;

import org.json.JSONArray;

@TargetApi(26)
public class API26Downloader extends Downloader {

	/**
	 * A single fixed id, so each scheduled job replaces the previous one instead of queuing a
	 * second job.
	 */
	private final int JOB_ID = 123;

	private String dlcs = "";

	/**
	 * Holds the outcome of the last scheduleJob call, not whether the service is currently
	 * downloading.
	 */
	private boolean running = false;

	public API26Downloader(Context context, Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities) {
		super(context, dlcFilesPriorities);
	}

	@Override
	public void start(JSONArray dlcs) {
		this.dlcs = dlcs.toString();
		scheduleJob();
	}

	@Override
	public void updateFilesPriority() {
		if (running && !dlcFilesPriorities.isEmpty()) {
			scheduleJob();
		}
	}

	private Bundle createBundle() {
		Bundle job = new Bundle();
		// The keys "dlcsData" and "filesPriorityMap" are the ones DownloaderServicesHelper.addDLCs
		// and DownloaderJobService.onStartJob read back.
		job.putString("dlcsData", dlcs);
		job.putParcelable("filesPriorityMap", FilesPriorityContainerParcelable.build(dlcFilesPriorities));
		return job;
	}

	private JobInfo createJobInfo() {
		ComponentName serviceName = new ComponentName(context, DownloaderJobService.class);
		JobInfo jobInfo = new JobInfo.Builder(JOB_ID, serviceName)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
				.setTransientExtras(createBundle())
				.build();
		return jobInfo;
	}

	private void scheduleJob() {
		JobScheduler scheduler;
		scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		int resultCode = scheduler.schedule(createJobInfo());
		// On failure running goes false, so later priority updates are ignored until start
		// schedules successfully again.
		if (resultCode == JobScheduler.RESULT_SUCCESS) {
			running = true;
			Extension.debug("Job scheduled successfully");
		} else {
			running = false;
			Extension.warn("Job scheduling failed");
		}
	}
}
