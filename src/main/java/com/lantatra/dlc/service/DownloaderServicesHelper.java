/*
 * Connects a downloader service to a single DLCElementsHandler created at construction. The
 * hosting service feeds it DLCs from a bundle, sets priorities, then calls init to start
 * downloading, or stop to halt. When the handler reports that every DLC is done, the helper
 * broadcasts a stop event and calls the service's completion callback.
 */
package com.lantatra.dlc.service;

import android.app.Service;
import android.os.Bundle;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLCData;
import com.lantatra.dlc.DLCElementsHandler;
import com.lantatra.dlc.FileDownloadPriority;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloaderServicesHelper {

	private DLCElementsHandler dlcsElementsHandler;

	private ServiceBroadcaster broadcaster;

	private Service service;

	private DownloaderHelperCallbacks callbacks;

	public DownloaderServicesHelper(Service service, DownloaderHelperCallbacks callbacks) {
		this.service = service;
		this.callbacks = callbacks;

		broadcaster = new ServiceBroadcaster(service);

		// Built here, so getDLCElementsHandler and every delegating method have a handler from
		// construction on.
		createDLCSElementHandler();
	}

	public DLCElementsHandler getDLCElementsHandler() {
		return dlcsElementsHandler;
	}

	/**
	 * Add DLCs to be downloaded
	 */
	public void addDLCs(Bundle bundle) {
		// Expects a JSON array whose items are serialized DLC strings; a parse error aborts the
		// loop, keeping any DLCs added before it.
		String dlcsRawData = bundle.getString("dlcsData");
		try {
			JSONArray dlcsData = new JSONArray(dlcsRawData);
			int length = dlcsData.length();

			for (int i = 0; i < length; i++) {
				dlcsElementsHandler.addDLC(DLCData.deserialize(dlcsData.getString(i)));
			}

		} catch (JSONException e) {
			Extension.warn(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Starts the download of the dlcs
	 */
	public void init() {
		dlcsElementsHandler.init();
	}

	/**
	 * Set the files priority
	 */
	public void setFilesPriority(Map<String, Map<String, FileDownloadPriority>> map) {
		dlcsElementsHandler.setFilesPriority(map);
	}

	/**
	 * Calls the stop method on downloader
	 */
	public void stop() {
		dlcsElementsHandler.stop();
	}

	/**
	 * Creates the DLCElementsHandler
	 */
	private void createDLCSElementHandler() {
		// The null check keeps one handler per helper even if this method is reached again.
		if (dlcsElementsHandler == null) {
			dlcsElementsHandler = new DLCElementsHandler(service.getBaseContext(), broadcaster, new DLCElementsHandler.DownloadFileHandler() {
				@Override
				public void onDLCsCompleted() {
					Extension.debug("all dlcs downloaded");
					finishDownloader(true);
				}
			});
		}
	}

	private void finishDownloader(boolean dispatchEvent) {
		Extension.debug("finishing downloader");
		if (dispatchEvent) {
			// Broadcasts the stop event before the service callback, so listeners hear of it
			// before the service shuts itself down.
			broadcaster.dispatchEvent("com.lantatra.dlc.DLC_STOP", null, 0);
		}
		callbacks.OnDownloaderComplete();
	}

	public interface DownloaderHelperCallbacks {
		void OnDownloaderComplete();
	}
}
