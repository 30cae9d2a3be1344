package com.lantatra.dlc.task;

public interface ITaskCallback {
	void onFinished();

	/**
	 * A null message means the task failed for now and is to be retried later; with a message, the
	 * error is final.
	 */
	void onError(String message, int code);
}
