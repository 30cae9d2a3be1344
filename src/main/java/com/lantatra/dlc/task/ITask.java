package com.lantatra.dlc.task;

/**
 * One step of a DLC queue. Tasks run in ascending priority.
 */
public interface ITask {
	void execute(ITaskCallback callback);

	String getType();

	Object getData();

	int getPriority();

	void setPriority(int priority);
}
