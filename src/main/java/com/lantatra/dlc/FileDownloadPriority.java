/*
 * Pairs a file name with an integer download priority and makes the pair Parcelable so it can
 * travel inside a Bundle as part of the priority maps.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDownloadPriority implements Parcelable {
    private String filename;
    private int priority;

    public FileDownloadPriority(String filename, int priority) {
        this.filename = filename;
        this.priority = priority;
    }
    
    public static FileDownloadPriority create(String filename, int priority) {
        return new FileDownloadPriority(filename, priority);
    }
    
    public String getFilename() {
        return filename;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The filename is written first and the priority second; the Parcel constructor below must
     * read them in this same order, or the values are misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeInt(priority);
    }
    
    private FileDownloadPriority(Parcel in) {
        this.filename = in.readString();
        this.priority = in.readInt();
    }

    /**
     * Android calls this creator to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<FileDownloadPriority> CREATOR = new Parcelable.Creator<FileDownloadPriority>() {
        public FileDownloadPriority createFromParcel(Parcel in) {
            return new FileDownloadPriority(in);
        }

        public FileDownloadPriority[] newArray(int size) {
            return new FileDownloadPriority[size];
        }
    };
    
}
