// Stand-in for the Adobe AIR runtime's Java API, which cannot run here (see README).
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** Receives the status events that contexts dispatch to ActionScript. */
    public interface StatusEventListener {
        void onStatusEvent(FREContext context, String code, String level);
    }

    private static Activity hostActivity;
    private static StatusEventListener hostListener;

    /** The runtime's part: the activity that contexts see and where their status events go. */
    public static void setHost(Activity activity, StatusEventListener listener) {
        hostActivity = activity;
        hostListener = listener;
    }

    public Activity getActivity() {
        return hostActivity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        if (hostListener != null) {
            hostListener.onStatusEvent(this, code, level);
        }
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}
