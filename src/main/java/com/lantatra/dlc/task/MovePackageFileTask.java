/*
 * Copies one file from the app's assets into the directory returned by Tools.getExternalDLCPath,
 * then reports completion through the callback. The copy is skipped when the target already
 * exists; a successful copy broadcasts DLC_FILE_ADDED with the absolute path, and an IOException
 * is logged instead of being passed on.
 */
package com.lantatra.dlc.task;

import android.content.Context;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MovePackageFileTask implements ITask {

    private Context context;
    private ServiceBroadcaster broadcaster;
    private String filename;
    private int priority;
    
    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public MovePackageFileTask(Context context, ServiceBroadcaster broadcaster, String filename) {
        this.context = context;
        this.broadcaster = broadcaster;
        this.filename = filename;
    }

    @Override
    public Object getData() {
        return null;
    }
    
    @Override
    public String getType() {
        return this.getClass().getName();
    }

    public void setContext(Context context) {
    }
    
    @Override
    public void execute(final ITaskCallback callback) {
        try {
            File file = new File(Tools.getExternalDLCPath(context), filename);
            if (file.exists()) {
                Extension.debug("Can't move package file %s, already exists at %s", filename, file.getAbsolutePath());
                callback.onFinished();
                return;
            }
            // Creates any missing folders for names that include subpaths; for example, a name of
            // packs/a.bin needs a packs folder under the DLC path before the copy.
            file.getParentFile().mkdirs();
            InputStream is = context.getAssets().open(filename);
            Tools.copyFile(is, file, true);
            broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_ADDED", null, file.getAbsolutePath(), null);
            Extension.debug("Moved file %s from package to %s", filename, file.getAbsolutePath());
        } catch (IOException e) {
            Extension.warn("Can't move package file %s to DLC folder. %s", filename, e.getMessage());
        }
        // Reached after a successful copy and after a logged IOException, so the caller is told to
        // continue in both cases; the exists branch calls it separately before returning.
        callback.onFinished();
    }

}
