/*
 * Builds and runs a one-at-a-time queue of file tasks for one DLC from a loaded manifest. init
 * queues removal, download and move tasks, and start arms a one-shot timer whose tick runs the
 * head task. Each success or failure re-arms the timer with a delay from SharedDelayHandler, and
 * processingTask keeps a tick from starting a second task. A failure with a message drops the
 * task; one without a message leaves it at the head to retry until allowedFilesRetries is used up.
 * Results go to the QueueHandler, and an empty queue ends with onDLCFinished.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.service.ServiceBroadcaster;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.dlc.task.MovePackageFileTask;
import com.lantatra.dlc.task.RemoveOldFilesTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DLCQueueManager {
	/**
	 * Lower values run first once processPriorities sorts the queue; removal uses -10 and package
	 * moves use 10.
	 */
	private static final int PRIORITY_MOVE_PACKAGE_FILES = 10;
	private static final int PRIORITY_REMOVE_OLD_FILES = -10;
	private static final String TAG = "DLCQueueManager";
	
	public interface QueueHandler {
		void onFileError(File file, String message, int errorCode);
		void onFileFinished(File file);
		void onAllowedFilesRetriesReached();
		void onDLCFinished();
	}
	
	/**
	 * Index 0 is the task that runs next; a task leaves the list only when its callback reports
	 * success or a final error.
	 */
	private List<ITask> tasks = new ArrayList<ITask>();
	private QueueHandler handler;
	private DLCManifest manifest;
	private Context context;
	private ServiceBroadcaster broadcaster;
	private Timer timer;
	/**
	 * Set while a task runs so a timer tick does not start another one.
	 */
	private boolean processingTask;
	/**
	 * Counts consecutive retryable failures; any success or final error resets it.
	 */
	private int filesRetries;
	private boolean isPaused;
	private Map<String, FileDownloadPriority> filesDownloadPriority = new HashMap<String, FileDownloadPriority>();
	private boolean evaluatePriorities;
	private int allowedFilesRetries;
	private boolean canUseCellularData;
	
	public DLCQueueManager(Context context, ServiceBroadcaster broadcaster, int allowedFilesRetries, boolean canUseCellularData) {
		this.context = context;
		this.broadcaster = broadcaster;
		this.allowedFilesRetries = allowedFilesRetries;
		this.canUseCellularData = canUseCellularData;
		resetFilesRetriesCounter();
	}
	
	public void resetFilesRetriesCounter() {
		this.filesRetries = 0;
	}
	
	/**
	 * With allowedFilesRetries 3, this is true once three retries have been counted.
	 */
	public boolean allowedFilesRetriesReached() {
		return this.filesRetries >= this.allowedFilesRetries;
	}
	
	/**
	 * Call only after the manifest has loaded, because loadTasks reads its content URL and file
	 * lists.
	 */
	public void init(DLCManifest manifest) {
		this.manifest = manifest;
		this.loadTasks();
		Extension.debug("dlc queue - total tasks loaded: %d", this.tasks.size());
	}
	
	public void setHandler(QueueHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Backup names that resolve outside the DLC folder, such as ../x, are dropped before the
	 * removal task is queued. A task is queued even when nothing is left to delete; nothing is
	 * queued when there is no backup manifest.
	 */
	private void removeOldFiles() {
		List<String> filesToDelete = this.manifest.getFilesToDelete();
		if (filesToDelete != null) {
			File base = Tools.getExternalDLCPath(this.context);
			Iterator<String> iter = filesToDelete.iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				if (!isInsideFolder(base, name)) {
					Extension.warn("ignoring file outside dlc folder: %s", name);
					iter.remove();
				}
			}
			ITask task = new RemoveOldFilesTask(
					this.context, 
					this.broadcaster, filesToDelete);
			task.setPriority(PRIORITY_REMOVE_OLD_FILES);
			this.tasks.add(task);
		}
	}
	
	/**
	 * Tasks are added as removal first, then a download for each manifest file that is missing,
	 * unreadable or fails the checksum check, then a move for each bak file; without priority
	 * processing the list keeps this order.
	 */
	private void loadTasks() {
		removeOldFiles();
		String path = Tools.getExternalDLCPath(this.context).getAbsolutePath();
		String tmpPath = Tools.getExternalDLCTempPath(this.context).getAbsolutePath();
		String contentUrl = this.manifest.getContentUrl();

		Extension.debug("dlc content url: %s", contentUrl);
		List<Map<String, String>> dlcFiles = this.manifest.getDlcFiles();
		
		for(Map<String,String> fileData: dlcFiles){
			String filename = fileData.get("name");
			if (!isInsideFolder(new File(path), filename)) {
				Extension.warn("ignoring file outside dlc folder: %s", filename);
				continue;
			}
			File file = new File(path, filename);
			String checksum = fileData.get("checksum");
			if(!file.exists() || !file.canRead() ||
			   !checksumMatches(filename, checksum))
			{
				// urlname, when present, is the remote name; the file is still saved under name.
				String urlname =  fileData.get("urlname");
				ITask downloadTask = new DownloadFileTask(
						context, 
						broadcaster, 
						filename, 
						contentUrl + (urlname != null ? urlname : filename), 
						path, 
						tmpPath,
						checksum, 
						true,
						this.canUseCellularData);
				this.tasks.add(downloadTask);
			}
		}
		
		List<String> filesToBeMoved = this.manifest.getBakFiles();
		if (filesToBeMoved != null) {
			for (String filename : filesToBeMoved) {
				if (!isInsideFolder(new File(path), filename)) {
					Extension.warn("ignoring file outside dlc folder: %s", filename);
					continue;
				}
				ITask movePackageFileTask = new MovePackageFileTask(
						context, 
						broadcaster, 
						filename);
				movePackageFileTask.setPriority(PRIORITY_MOVE_PACKAGE_FILES);
				this.tasks.add(movePackageFileTask);
			}
		}
		
		// Priorities set before init are applied as soon as the tasks exist.
		if(this.evaluatePriorities){
			this.evaluatePriorities = false;
			this.processPriorities();
		}
        
	}
	
	/**
	 * Canonical paths resolve ".." segments, and adding the separator to the base keeps a sibling
	 * folder such as dlc2 from matching dlc. The base itself and null names are rejected, as is
	 * any path that fails to resolve.
	 */
	private static boolean isInsideFolder(File base, String name) {
		if (name == null) {
			return false;
		}
		try {
			String basePath = base.getCanonicalPath();
			String filePath = new File(base, name).getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * A null checksum counts as a match. Otherwise the value stored in preferences under the file
	 * name must equal it, ignoring case, and a missing stored value forces a download.
	 */
	private boolean checksumMatches(String filename, String checksum) {
		boolean result;
		if (checksum == null){
			result = true;
		} else {
			SharedPreferences settings =
			    this.context.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE);
	    	if(settings.contains(filename)){
	    		String s = settings.getString(filename, null).toLowerCase();
	    		result = checksum.toLowerCase().equals(s);
	    		if (!result) {
					Extension.debug(
							"existing file %s wrong checksum. current: %s, expected: %s", 
							filename, s, checksum);
	    		}
	    	} else{
				Extension.debug("file %s no cached checksum", filename);
	    		result = false;
	    	}
		}
		
	    return result;
    }
	
	/**
	 * Starts a new run with the full retry allowance; isPaused is left as it is.
	 */
	public void start() {
		resetFilesRetriesCounter();
		scheduleTimer();
	}
	
	/**
	 * Pausing too keeps a task that is still running from starting the next one when it ends.
	 */
	public void stop() {
		this.isPaused = true;
		if (this.timer != null) {
			this.timer.cancel();
		}
	}
	
	/**
	 * Any pending timer is cancelled first so ticks don't pile up. The tick runs on the Timer's
	 * own background thread.
	 */
	private void scheduleTimer() {
		if (this.timer != null) {
			this.timer.cancel();
		}

		int processCheckDelay = SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES);
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!processingTask) {
					processTask(0);
				}
			}
		}, processCheckDelay);
		Extension.debug("scheduled task delay: %d", processCheckDelay);
	}
	
	private void printTasks(){
		for(ITask task: this.tasks){
			Extension.debug("(%s) %s", task.getType(), task.getData());
		}
	}
	
	/**
	 * For each priority entry, only the first download task whose file name contains that entry's
	 * name gets the new priority. The whole list is then sorted ascending, and Collections.sort is
	 * stable, so equal priorities keep their order.
	 */
	private void processPriorities(){
		Extension.debug("before process priorities");
		this.printTasks();
		for(FileDownloadPriority fileDownloadPriority: this.filesDownloadPriority.values()){
			Extension.debug("processing priority %s", 
					fileDownloadPriority.getFilename());
			
			boolean found = false;
			Iterator<ITask> iter = this.tasks.iterator();
			while(iter.hasNext() && !found){
				ITask task = iter.next();
				
				if (task instanceof DownloadFileTask){
					DownloadFileTask dfTask = (DownloadFileTask) task;
					if (task != null && dfTask.getFilename().contains(fileDownloadPriority.getFilename())) {
						dfTask.setPriority(fileDownloadPriority.getPriority());
						found = true;
					}
				}
			}
		}
		
		Collections.sort(this.tasks, new Comparator<ITask>(){
			@Override
			public int compare(ITask lhs, ITask rhs) {
				return lhs.getPriority() - rhs.getPriority();
			}
		});
		
		Extension.debug("after process priorities");
		this.printTasks();
	}
	
	private void processTask(int retry){
		if (this.isPaused) {
			Extension.debug("dlc queue is paused");
			return;
		}
		
		// evaluatePriorities is not cleared on this path, so once setFilesPriority has been called
		// the priorities are applied again and the list sorted again before every task start.
		if(this.evaluatePriorities){
			synchronized(this.tasks){
				this.processPriorities();
			}
		}
		
		
		if (this.tasks.size() > 0) {
			this.processingTask = true;
			final ITask task = this.tasks.get(0);
			Extension.debug("dlc queue - processing task type: %s", task.getType());
			
			task.execute(new ITaskCallback() {
				@Override
				public void onFinished() {
					// A success resets both the retry counter and the shared backoff delay before
					// the next tick is scheduled.
					resetFilesRetriesCounter();
			    	SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
			    	Extension.debug("dlc queue - task finished succesfully");
			    	ITask completedTask = tasks.remove(tasks.indexOf(task));
			    	if (handler != null && completedTask.getType() == DownloadFileTask.TYPE) {
			    		handler.onFileFinished((File)completedTask.getData());
			    	}
			    	scheduleTimer();
			    	processingTask = false;
				}

				@Override
				public void onError(String message, int code) {
					processingTask = false;
					
					// A message marks a final error and the task is dropped. For a download the
					// handler gets onFileError and nothing is rescheduled here; other task types
					// fall through and the timer is armed again.
					if (message != null) {
						// don't retry - some error or final error
						Extension.debug("dlc queue - task failed - aborting");
				    	resetFilesRetriesCounter();
				    	SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
				    	ITask completedTask = tasks.remove(tasks.indexOf(task));
				    	if (handler != null && completedTask.getType() == DownloadFileTask.TYPE) {
				    		handler.onFileError((File)completedTask.getData(), message, code);
				    		return;
				    	}
					} else {
						// No message means the failure can be retried, and the task stays at the
						// head for the next tick. With allowedFilesRetries 2, the third failure in
						// a row stops the queue and calls onAllowedFilesRetriesReached without
						// re-arming the timer.
						if (filesRetries < allowedFilesRetries) {
							Extension.debug("dlc queue - task failed - retrying");
							filesRetries++;
						} else {
					    	SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
					    	Extension.debug("dlc queue - task failed - file retries reached");
				    		if (handler != null) {
				    			handler.onAllowedFilesRetriesReached();
				    		}	
				    		return;
						}
					}
					scheduleTimer();
				}
			});
		} else {
			// queue finished process
			timer.cancel();
			// Reached when a tick finds no tasks left, including after failed tasks were dropped.
			if (handler != null) {
				handler.onDLCFinished();
			}
		}
	}	
	
	/**
	 * stop sets this flag, so resuming needs setPause(false) as well as start, which re-arms the
	 * timer.
	 */
	public void setPause(boolean value) {
		this.isPaused = value;
	}

	/**
	 * The caller's map is stored as given; the priorities take effect at the next loadTasks or
	 * task start.
	 */
	public void setFilesPriority(Map<String, FileDownloadPriority> filesDownloadPriority) {
		this.filesDownloadPriority = filesDownloadPriority;
		this.evaluatePriorities = true;
	}
}
