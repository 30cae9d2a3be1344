/*
 * Deletes every file under the external DLC folder whose path relative to that folder appears in
 * the given list. The folder tree is walked recursively. Each deletion records the relative path
 * and removes that key from the "dlc-preferences" store. After the walk, one DLC_FILE_DELETED
 * event carries the collected paths as a JSON array, and the callback is told the task has
 * finished.
 */
package com.lantatra.dlc.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class RemoveOldFilesTask implements ITask {

	private JSONArray relativePaths;

	private File root;

	private Context context;
	
	private ServiceBroadcaster broadcaster;
	
	/**
	 * Holds relative paths such as "sub/a.png", matched exactly against each file's path relative
	 * to root.
	 */
	private List<String> files;

	private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public RemoveOldFilesTask(Context context, ServiceBroadcaster broadcaster, List<String> fileList) {
		this.context = context;
		this.broadcaster = broadcaster;
		this.files = fileList;
	}
	
	public Object getData() {
		return null;
	}
	
	public String getType() {
		return getClass().getName();
	}
	
	/**
	 * Remove every file on the DLC folder that is in
	 * the given file list
	 */
	@Override
	public void execute(ITaskCallback callback) {
		// Reset on each run, so the event lists only the files deleted by this run.
		relativePaths = new JSONArray();
		root = Tools.getExternalDLCPath(context);
		iterate(root);
		// Sent even when nothing matched, carrying an empty array "[]".
		broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_DELETED", relativePaths.toString(), null, null);
		callback.onFinished();
	}

	/**
	 * Iterate folder to remove the corresponding
	 * file.
	 */
	private void iterate(File folder) {
		File[] folderFiles = folder.listFiles();
		if (folderFiles == null) {
			// listFiles gives null for an unreadable folder or a non-folder; that branch is
			// skipped and the walk continues elsewhere.
			Extension.warn("ANE", String.format("%s.listFiles() returned null", folder.getAbsolutePath()));
			return;
		}
		for (File file : folderFiles) {

			if (file.isDirectory()) {
				/** continue searching */
				iterate(file);
			} else {
				String filename = Tools.getRelativePath(file, root);

				/** check if file is on the list of files to remove */
				if (files.contains(filename)) {

					Extension.debug(filename);

					Extension.debug("Remove old DLC file at: %s", file.getAbsolutePath());
					
					file.delete();
					
					// Computed against the same DLC folder as root, so this equals filename.
					relativePaths.put(Tools.getRelativePath(file, Tools.getExternalDLCPath(context)));

					/** remove file cached hash */
					SharedPreferences preferences = context.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// Clears the cached checksum stored under this relative path in the store that
					// DownloadFileTask writes to.
					editor.remove(filename);
					editor.commit();
				}
			}

		}
		
	}

}
