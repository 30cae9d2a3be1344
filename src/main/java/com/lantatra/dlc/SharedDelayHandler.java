/*
 * Keeps one process-wide pair of SharedDelay objects, keyed MANIFEST and FILES, created on the
 * first static call. resetDelay and getNextDelay forward to the object for the given key, so only
 * those two keys are registered.
 */
package com.lantatra.dlc;

import java.util.HashMap;
import java.util.Map;

public class SharedDelayHandler {

	private static SharedDelayHandler instance =null;
	public static String MANIFEST = "manifest";
	public static String FILES = "files";
	

	private Map<String, SharedDelay> sharedDelayMap;

	public SharedDelayHandler() {
		sharedDelayMap = new HashMap<String, SharedDelay>();
	}
	
	private static SharedDelayHandler getInstance(){
		if(instance == null){
			instance = new SharedDelayHandler();
			instance.sharedDelayMap.put(MANIFEST, new SharedDelay());
			instance.sharedDelayMap.put(FILES, new SharedDelay());
		}
		return instance;
	}
	
	public static void resetDelay(String delayKey){
		getInstance().sharedDelayMap.get(delayKey).resetDelay();
	}

	public static int getNextDelay(String key) {
		return getInstance().sharedDelayMap.get(key).getNextDelay();	
	}
	
}
