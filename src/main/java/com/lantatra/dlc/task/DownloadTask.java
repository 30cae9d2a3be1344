/*
 * Fetches one URL into a local file on an AsyncTask background thread and reports the result on
 * completion. It resumes a partial file by sending a Range header from the file's current length
 * and appending to it. It refuses the download when the expected size exceeds free disk space.
 * Failures set errorMessage and errorCode, which onPostExecute passes to the callback together
 * with the boolean result.
 */
package com.lantatra.dlc.task;

import android.os.AsyncTask;

import com.mivofen.ane.Extension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

	public interface TaskResponse {
		void onCompleted(Boolean result, String errorMessage, int errorCode);
	}

	private int errorCode;
	private String errorMessage;
	private String path;
	private TaskResponse callback;

	public DownloadTask(String path, TaskResponse callback) {
		this.path = path;
		this.callback = callback;
	}

	/**
	 * -8 is the code used for disk-full failures here and in DownloadFileTask.
	 */
	private void fillMessageAndCodeForENOSPC() {
		errorMessage = "No space left on device";
		errorCode = -8;
	}

	@Override
	protected Boolean doInBackground(String... sUrl) {
		File tmpFile = new File(path);
		long totalSize = 0;

		/** reset variables */
		errorMessage = null;
		// Cleared on each run, so a success reports a null message and code 0.
		errorCode = 0;

		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(sUrl[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// With 1000 bytes already in the file the header is "bytes=1000-"; an empty file asks
			// for "bytes=0-".
			connection.setRequestProperty("Range", "bytes=" + tmpFile.length() + "-");
			connection.connect();

			/** expect HTTP 200 OK or 206 Partial Content, so we don't mistakenly save error report instead of the file */
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
					&& connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				Extension.debug("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				// The HTTP status itself becomes the error code, with no message, for example 404.
				errorCode = connection.getResponseCode();
				return false;
			}

			input = connection.getInputStream();
			/** bytes already downloaded */
			totalSize = tmpFile.length();
			long fileLength;

			/** check if server support "Range of bytes" */
			if (connection.getHeaderField("Content-Range") != null) {
				// A Content-Range response sends only the remaining bytes, so the full size is
				// that plus what is on disk: 1000 on disk and 4000 sent gives 5000.
				fileLength = (int) (connection.getContentLength() + totalSize);
			} else {
				Extension.debug("Server doesn't support 'Content-Range. skipping bytes already downloaded before'");
				fileLength = connection.getContentLength();
			}
			long availableDiskSpace = tmpFile.getParentFile().getFreeSpace();
			Extension.debug("File: %s. Expected download size %d", url, fileLength);
			Extension.debug("Available disk space %d", availableDiskSpace);

			// getContentLength gives -1 for an unknown size, which never exceeds free space, so
			// such downloads proceed.
			if (fileLength > availableDiskSpace) {
				Extension.warn("There is no space available to download file to disk. File: %s", url);
				fillMessageAndCodeForENOSPC();
				return false;
			}

			// Opened in append mode, so new bytes follow any bytes already in the file.
			output = new FileOutputStream(tmpFile, true);

			byte[] data = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1) {
				totalSize += count;

				output.write(data, 0, count);
				output.flush();

				// Progress is a percentage of the full size: 2500 of 5000 bytes publishes 50.
				if (fileLength > 0) /** only if total length is known */
					publishProgress((int) (totalSize * 100 / fileLength));
			}

			connection.disconnect();
			output.close();
			input.close();
		} catch (IOException e) {
			Extension.warn(e.toString());
			String message = e.getMessage();
			// A disk-full failure is recognized either from the exception text or from usable
			// space falling below the bytes counted so far.
			if ((message != null && (message.contains("ENOSPC") || message.contains("space")))
					|| tmpFile.getUsableSpace() < totalSize) {
				fillMessageAndCodeForENOSPC();
			}
			return false;
		} catch (Exception e) {
			Extension.warn(e.toString());
			return false;
		} finally {
			// On every return, so a refused or failed download releases its file and connection too.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException e) {
				Extension.warn(e.toString());
			}
			if (connection != null) connection.disconnect();
		}

		return true;
	}

	/**
	 * Runs on the main thread after doInBackground; a null callback means the result is dropped.
	 */
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onCompleted(result, errorMessage, errorCode);
		}
	}
}
