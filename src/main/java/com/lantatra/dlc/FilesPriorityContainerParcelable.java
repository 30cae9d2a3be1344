/*
 * Wraps a map from DLC id to that DLC's per-file priorities so the whole nested map can be put
 * into a Bundle. Writing emits the entry count, then, for each DLC, its id followed by the inner
 * map wrapped in a FilesPriorityParcelable; the Parcel constructor reads that same sequence back
 * into a new HashMap.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FilesPriorityContainerParcelable implements Parcelable {

    private final Map<String, Map<String, FileDownloadPriority>> map;

    /**
     * @return the map
     */
    public Map<String, Map<String, FileDownloadPriority>> getMap() {
        return map;
    }

    /**
     * Keeps the given map reference rather than copying it, so changes the caller makes show up
     * until the object is written.
     */
    public static FilesPriorityContainerParcelable build(Map<String, Map<String, FileDownloadPriority>> map) {
        return new FilesPriorityContainerParcelable(map);
    }
    
    private FilesPriorityContainerParcelable(Map<String, Map<String, FileDownloadPriority>> map) {
        this.map = map;
    }
    
    private FilesPriorityContainerParcelable(Parcel in) {
        map = new HashMap<String, Map<String, FileDownloadPriority>>();
        
        final int size = in.readInt();
        for(int i = 0; i < size; ++i) {
            String dlcId = in.readString();
            // The inner class's class loader is passed so the nested Parcelable type can be
            // resolved when unmarshalling.
            FilesPriorityParcelable dlc = in.readParcelable(FilesPriorityParcelable.class.getClassLoader());
            Map<String, FileDownloadPriority> filesPriority = dlc.getMap();
            map.put(dlcId, filesPriority);
        }
        
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(map.size());
        for(String dlcId : map.keySet()) {
            out.writeString(dlcId);
            out.writeParcelable(FilesPriorityParcelable.build(map.get(dlcId)), 0);
        }
    }
    
    public static final Parcelable.Creator<FilesPriorityContainerParcelable> CREATOR = new Parcelable.Creator<FilesPriorityContainerParcelable>() {
        public FilesPriorityContainerParcelable createFromParcel(Parcel in) {
            return new FilesPriorityContainerParcelable(in);
        }

        public FilesPriorityContainerParcelable[] newArray(int size) {
            return new FilesPriorityContainerParcelable[size];
        }
    };

}
