/*
 * Wraps one downloadable content package: it builds a manifest and a file queue from a JSON
 * config, loads the manifest with timed retries, and then hands downloading to the queue. The
 * constructor decides whether cellular data may be used, and it sets available only when every
 * part was built. init() loads the manifest and reports through DLCElementCallback. A recoverable
 * load error schedules init() again after a delay that grows fourfold each time. download() starts
 * the queue only once the manifest is initialized, and stop() or setComplete() end the element by
 * clearing available and cancelling the retry timer.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCElement {
	public interface DLCElementCallback{
		public void onManifestReady(DLCElement dlcElement);
		public void onManifestError(DLCElement dlcElement, String errorMessage, int errorCode);
	}
	
	/**
	 * Holds at most one pending java.util.Timer; schedule() expects cancel() to have run first,
	 * otherwise it only warns before creating a fresh Timer, and the task then runs on that
	 * Timer's own background thread.
	 */
	private class TimerWrapper {
		private Timer timer;
		
		public void cancel(){
			if(timer != null){
				timer.cancel();
				timer = null;
			}
		}
		
		public void schedule(TimerTask task, int delay){
			if(timer != null){
				Extension.warn("trying to schedule timer again with no previous cancellation");
			}
			timer = new Timer();
			timer.schedule(task, delay);
		}
	}
	
	/**
	 * First retry wait in milliseconds; retryInitDelay returns to this value on
	 * resetRetriesTimers().
	 */
	private final int RETRY_INIT_DELAY = 1000;
	private String id;
	private int priority;
	private boolean available;
	private boolean canUseCellularData;
	private DLCQueueManager dlcQueue;
	private DLCManifest manifest;
	private ServiceBroadcaster broadcaster;
	private Context context;
	
	private DLCElementCallback manifestHandler;
	
	private int allowedManifestRetries;
	private int currentManifestRetries;
	private int retryInitDelay = RETRY_INIT_DELAY;
	private TimerWrapper manifestTimer;
	/**
	 * True between a recoverable manifest failure and its scheduled retry, which keeps
	 * canLoadManifest() false so an outside init() call cannot start a second load in the
	 * meantime.
	 */
	private boolean waitingManifestRetry;
	private JSONObject config;
	
	private boolean forceUpdate;
	
	public DLCElement(Context context, ServiceBroadcaster service, String id,
			int priority, String config, int allowedManifestRetries, DLCElementCallback manifestHandler, int allowedFilesRetries, DLCQueueManager.QueueHandler handler, boolean forceUpdate) {
		this.context = context;
		this.broadcaster = service;
		this.id = id;
		this.priority = priority;
		this.available = false;
		this.manifestHandler = manifestHandler;
		this.allowedManifestRetries = allowedManifestRetries;
		this.forceUpdate = forceUpdate;
		
		try{
			this.config = new JSONObject(config);
			// A config value takes precedence over the application meta-data flag
			// DLCAllowsCellularAccess.
			if(this.config.has("allowCellularAccess")){
				this.canUseCellularData = this.config.getBoolean("allowCellularAccess");
			}else{
				ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
				if(ai.metaData == null){
					throwInitException("no application meta-data");
					// Returning here leaves available false and the manifest, queue and timer
					// unassigned, so callers must check isAvailable() before using the element.
					return;
				}
				this.canUseCellularData = ai.metaData.getBoolean("DLCAllowsCellularAccess");
			}
			this.manifest = new DLCManifest(this.context, this.broadcaster, this.id, this.config, this.canUseCellularData);
			this.dlcQueue = new DLCQueueManager(this.context, this.broadcaster, allowedFilesRetries, this.canUseCellularData);
			this.dlcQueue.setHandler(handler);
			this.manifestTimer = new TimerWrapper();
			this.available = true;
		} catch (JSONException e) {
			throwInitException(e.getMessage());
		} catch (PackageManager.NameNotFoundException e) {
			throwInitException(e.getMessage());
		} catch (DLCManifest.InitializationException e) {
			throwInitException(e.getMessage());
		}
	}
	
	public boolean canUseCellularData(){
		return this.canUseCellularData;
	}
	
	public String getId(){
		return this.id;
	}
	
	public int getPriority(){
		return this.priority;
	}
	
	public boolean hasMorePriorityThan(DLCElement anotherDlc){
		// Lower numbers rank higher, and any element outranks null; for example, priority 1 beats
		// 3, but 3 does not beat 3.
		return anotherDlc == null ? true : this.priority < anotherDlc.getPriority();
	}
	
	public boolean isAvailable(){
		return this.available;	
	}
	
	private void throwInitException(String error){
		this.broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", "Cannot access config or metadata: "+error, -3, this.id);
	}
	
	public void setComplete(){
		this.stop();
		this.manifest.deleteBakFiles();
	}
	
	private boolean canLoadManifest(){
		// Blocks a new load while one is running, after success, while a retry is pending, or once
		// the element is unavailable.
		return this.available && !this.manifest.isInitializing() && !this.manifest.IsInitialized() && !this.waitingManifestRetry;
	}
	
	public void resetRetriesCounters(){
		this.currentManifestRetries = 0;
		this.dlcQueue.resetFilesRetriesCounter();
	}
	
	public void resetRetriesTimers(){
		this.retryInitDelay = RETRY_INIT_DELAY;
		this.resetRetriesCounters();
	}
	
	/**
	 * An element may hold the active slot only while it is available, has used fewer manifest
	 * attempts than allowed, still has file retries, and may either use cellular data or has
	 * Wi-Fi.
	 */
	public boolean canBeActive(){
		return this.available && this.currentManifestRetries < this.allowedManifestRetries && !this.dlcQueue.allowedFilesRetriesReached()
				&& (this.canUseCellularData || ConnectionStatus.isWifiEnabled(this.context));
	}
	
	public void init(){
		if(this.manifest.IsInitialized()){
			this.manifestHandler.onManifestReady(this);
		}else if(this.canLoadManifest()){
			// Counted before the load so that repeated recoverable failures eventually make
			// canBeActive() false; with 3 allowed attempts, the third failure leaves the count at
			// 3 and 3 < 3 fails.
			this.currentManifestRetries++;
			this.manifest.load(new DLCManifest.ManifestCallback() {
				
				@Override
				public void onReady(Boolean broadcast) {
					// Success clears the attempt count so the element stays eligible for the
					// active slot.
					currentManifestRetries = 0;
					if(broadcast){
						broadcaster.dispatchEvent("com.lantatra.dlc.DLC_MANIFEST_READY", Tools.getRelativePath(manifest.getFile(),Tools.getExternalDLCPath(context)), manifest.getFile().getAbsolutePath(), id);
					}
					// The queue needs the loaded manifest, so it is initialized before the handler
					// is told and may call download().
					dlcQueue.init(manifest);
					manifestHandler.onManifestReady(DLCElement.this);
				}

				@Override
				public void onError(String error, int errorCode) {
					// a null error message means a recoverable failure that is retried later
					if(error != null){
						available = false;
						broadcaster.fatalError("com.lantatra.dlc.DLC_MANIFEST_ERROR", error, errorCode, Tools.getRelativePath(manifest.getFile(),Tools.getExternalDLCPath(context)), manifest.getFile().getAbsolutePath(), id);
					}else{
						waitingManifestRetry = true;
						// Any earlier pending retry is cancelled first, as TimerWrapper expects.
						manifestTimer.cancel();
						if(available){
							manifestTimer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									waitingManifestRetry = false;
									// The delay grows before each retry runs, so the waits are
									// 1000, 4000, 16000 ms and so on until resetRetriesTimers().
									retryInitDelay = retryInitDelay * 4;
									DLCElement.this.init();
								}
							}, retryInitDelay);
						}
					}
					// The handler hears of both kinds of failure; a null message tells it a retry
					// is pending.
					manifestHandler.onManifestError(DLCElement.this, error, errorCode);
				}
			}, this.forceUpdate);
		}
	}
	
	public void setPause(boolean pause){
		this.dlcQueue.setPause(pause);
	}
	
	public DLCManifest getManifest(){
		return this.manifest;
	}
	
	public void download(){
		// Before the manifest is loaded this does nothing; onManifestReady in DLCElementsHandler
		// leads back here for the active element.
		if(this.manifest.IsInitialized()){
			this.dlcQueue.start();
		}
	}
	
	public void setFilesPriority(Map<String, FileDownloadPriority> fileDownloadPriority){
		this.dlcQueue.setFilesPriority(fileDownloadPriority);
	}
	
	public void stop(){
		// Clearing available makes canLoadManifest() false, so a retry task that is already
		// running cannot start a new load.
		this.available = false;
		this.manifestTimer.cancel();
		this.dlcQueue.stop();
	}
}
