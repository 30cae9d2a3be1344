/*
 * Base class for DLC downloaders: createDownloader picks API26Downloader on Android 8.0 (API 26)
 * and newer and LegacyDownloader below that, and both receive the context and the per-DLC file
 * priority map. Callers drive either one through start, updateFilesPriority and stop.
 */
package com.lantatra.dlc.downloader;

import android.content.Context;
import android.os.Build;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.FileDownloadPriority;

import java.util.Map;

import org.json.JSONArray;

public abstract class Downloader {
    
    public static Downloader createDownloader(Context context, Map<String, Map<String, FileDownloadPriority>> filesPriorityMap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new API26Downloader(context, filesPriorityMap);
        }
        return new LegacyDownloader(context, filesPriorityMap);
    }
    
    protected Context context;
    /**
     * Held by reference, not copied, so changes the creator makes to the map are seen by
     * updateFilesPriority.
     */
    protected Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities;

    protected Downloader(Context context, Map<String, Map<String, FileDownloadPriority>> filesPriorityMap) {
        this.context = context;
        this.dlcFilesPriorities = filesPriorityMap;
    }
    
    public abstract void start(JSONArray dlcDataArray);
    
    public abstract void updateFilesPriority();
    
    public void stop() {
        Extension.debug("Downloader stopped");
    }

}
