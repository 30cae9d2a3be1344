package com.lantatra.dlc;

/**
 * A retry delay that doubles on each call, from INITIAL_DELAY up to MAX_DELAY milliseconds, until
 * it is reset.
 */
public class SharedDelay {
	private static final int INITIAL_DELAY = 100;
	private static final int MAX_DELAY = 60000;

	private int delay = INITIAL_DELAY;

	public synchronized int getNextDelay() {
		int next = delay;
		delay = Math.min(delay * 2, MAX_DELAY);
		return next;
	}

	public synchronized void resetDelay() {
		delay = INITIAL_DELAY;
	}
}
