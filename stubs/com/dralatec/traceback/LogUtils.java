// Stand-in for the traceback SDK, whose server is not here (see README).
package com.dralatec.traceback;

import android.util.Log;

public class LogUtils {
    public static boolean logDebug;

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, message);
        }
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
