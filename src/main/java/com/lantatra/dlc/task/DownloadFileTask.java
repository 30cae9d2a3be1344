/*
 * Downloads one DLC file into a temporary file, checks it and moves it to its store location.
 * execute returns at once if the file already exists and no forced download is asked. It fails
 * early with code -9 when there is no context and -10 when wifi is off and cellular data is not
 * allowed. Otherwise a DownloadTask fetches into tmpPath. On success the checksum, when one is
 * given, is compared; the file is then moved and the checksum cached in shared preferences. Every
 * outcome reaches the callback through exactly one onFinished or onError call.
 */
package com.lantatra.dlc.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.io.IOException;

public class DownloadFileTask implements ITask {

	public static final String TYPE = "DownloadFile";

	private boolean forceDownload;

	private String filename;

	private String storePath;

	private Context context;

	private ServiceBroadcaster broadcaster;

	private String tmpPath;

	private String dlcUrl;

	private String checksum;

	/**
	 * When false, a download starts only while wifi is enabled.
	 */
	private final boolean canUseCellularData;

	private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getFilename() {
		return filename;
	}

	public DownloadFileTask(Context context, ServiceBroadcaster broadcaster, String filename,
							String dlcUrl, String storePath, String tmpPath, String checksum, boolean canUseCellularData) {
		// This form never forces a download, so a readable existing file is kept.
		this(context, broadcaster, filename, dlcUrl, storePath, tmpPath, checksum, false, canUseCellularData);
	}

	public DownloadFileTask(Context context, ServiceBroadcaster broadcaster, String filename, String dlcUrl, String storePath, String tmpPath,
							String checksum, boolean forceDownload, boolean canUseCellularData) {
		this.context = context;
		this.broadcaster = broadcaster;
		this.storePath = storePath;
		this.tmpPath = tmpPath;

		this.filename = filename;
		this.dlcUrl = dlcUrl;
		this.checksum = checksum;
		this.forceDownload = forceDownload;
		this.canUseCellularData = canUseCellularData;
	}

	/**
	 * The data of a DownloadFileTask its the File object from the downloaded file
	 */
	@Override
	public Object getData() {
		// Points at the final store location, which holds the file only after persistFile has
		// moved it there.
		return new File(storePath, filename);
	}

	/**
	 * Return the task type
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Executes the task using DownloadTask
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void execute(final ITaskCallback callback) {

		if (!forceDownload && fileDownloaded()) {
			callback.onFinished();
		} else {

			Extension.debug("dlc - %s doesn't exist locally, downloading...", filename);

			if (context == null) {
				Extension.debug("dlc - context not defined");
				callback.onError("Context is null", -9);
			} else if (!ConnectionStatus.isWifiEnabled(context) && !canUseCellularData) {
				Extension.debug("dlc - wifi connection is not available");
				callback.onError("Wifi connection not available", -10);
			} else {

				// For filename "a.png" the temporary file is tmpPath/a.png.download.
				final File file = new File(tmpPath, getTempName());
				/** create folder if not exists */
				file.getParentFile().mkdirs();

				// DownloadTask sends a Range header from the temporary file's length, so deleting
				// any leftover makes the download start from byte 0.
				if (file.exists()) {
					file.delete();
				}

				new DownloadTask(file.getAbsolutePath(), new DownloadTask.TaskResponse() {
					/**
					 * @see DownloadTask.TaskResponse#onCompleted(Boolean, java.lang.String, int)
					 */
					public void onCompleted(Boolean result, String errorMessage, int errorCode) {

						Extension.debug("dlc - %s completed. response: %s", filename, result.toString());

						// A reported success is also rejected when the temporary file is missing
						// or unreadable, which falls through to onError.
						if (result && file.exists() && file.canRead()) {

							boolean checksumApproved = true;
							String currentChecksum = null;

							try {

								/** check sum validation */
								if (checksum != null) {
									byte[] data = Tools.fileToByteArray(file);
									currentChecksum = Tools.getChecksum(data);
									// The comparison ignores case, so an upper-case expected hex
									// checksum still matches.
									checksumApproved = checksum.toLowerCase().equals(currentChecksum.toLowerCase());
								}

								if (checksumApproved) {

									// The file is moved before the checksum is cached, so a cached
									// entry only exists for a file that was moved.
									persistFile();
									updateCachedChecksum();

									/** dlc file successfully downloaded */
									callback.onFinished();
									// Returning here keeps the onError call below from also firing
									// after a success.
									return;

								} else {
									Extension.debug("wrong checksum. current: %s, expected: %s", currentChecksum, checksum);
								}

							} catch (OutOfMemoryError e) {
								errorMessage = "No space left on device";
								errorCode = -8;

								Extension.debug(e.toString());
							} catch (IOException e) {
								Extension.warn(e.toString());
							}
						}

						// On a checksum mismatch the download itself succeeded, so the message
						// passed on is null and the code 0.
						callback.onError(errorMessage, errorCode);

					}

				}).execute(dlcUrl);

			}
		}

	}

	/**
	 * Return the name of the temporary file
	 */
	private String getTempName() {
		return filename + ".download";
	}

	/**
	 * Check if the file is already download
	 */
	private boolean fileDownloaded() {
		File file = new File(storePath, filename);
		return file.exists() && file.canRead();
	}

	/**
	 * Persists the downloaded file on cache
	 */
	private void persistFile() {
		File tmpFile = new File(tmpPath, getTempName());
		File finalFile = new File(storePath, filename);

		if (finalFile.exists()) {
			finalFile.delete();
		}

		/** create folder (dlc folder) if not exists */
		finalFile.getParentFile().mkdirs();

		// Moves from tmpPath/<name>.download to storePath/<name>, after any older file there was
		// deleted.
		Tools.moveFile(tmpFile, finalFile);

		/** dispatch file added event */
		broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_ADDED", null, finalFile.getAbsolutePath(), null);

		Extension.debug("dlc - %s persist file done at %s", filename, storePath);
	}


	/**
	 * Updates the locally cached checksum.
	 */
	private void updateCachedChecksum() {
		if (checksum != null) {
			// Keys are filenames in "dlc-preferences"; RemoveOldFilesTask deletes entries from
			// this same file.
			SharedPreferences preferences = context.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(filename, checksum);
			editor.commit();
		}
	}
}
