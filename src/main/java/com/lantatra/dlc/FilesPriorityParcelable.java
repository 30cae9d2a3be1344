/*
 * Makes a map of file name to FileDownloadPriority Parcelable. Only the values are written, after
 * a count; on reading, each entry is keyed again by its own filename, so a key that differs from
 * its entry's filename comes back changed, and entries sharing a filename collapse to the last one
 * read.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FilesPriorityParcelable implements Parcelable {

    private final Map<String, FileDownloadPriority> map;

    /**
     * @return the map
     */
    public Map<String, FileDownloadPriority> getMap() {
        return map;
    }

    public static FilesPriorityParcelable build(Map<String, FileDownloadPriority> map) {
        return new FilesPriorityParcelable(map);
    }
    
    private FilesPriorityParcelable(Map<String, FileDownloadPriority> map) {
        this.map = map;
    }
    
    private FilesPriorityParcelable(Parcel in) {
        map = new HashMap<String, FileDownloadPriority>();
        
        final int size = in.readInt();
        for(int i = 0; i < size; ++i) {
            FileDownloadPriority filePriority = in.readParcelable(FileDownloadPriority.class.getClassLoader());
            getMap().put(filePriority.getFilename(), filePriority);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count must come first because the Parcel constructor uses it to know how many
        // entries to read; for example, a map of three files writes 3 and then three
        // FileDownloadPriority records.
        out.writeInt(getMap().size());
        for(FileDownloadPriority value : getMap().values()) {
            out.writeParcelable(value, 0);
        }
    }
    
    public static final Parcelable.Creator<FilesPriorityParcelable> CREATOR = new Parcelable.Creator<FilesPriorityParcelable>() {
        public FilesPriorityParcelable createFromParcel(Parcel in) {
            return new FilesPriorityParcelable(in);
        }

        public FilesPriorityParcelable[] newArray(int size) {
            return new FilesPriorityParcelable[size];
        }
    };

}
