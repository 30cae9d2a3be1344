/*
 * Static helpers that write plugin messages to logcat under one tag. The warn and error helpers go
 * through log, which picks the Android priority from the severity and appends the error's stack
 * trace when one is given, while debug goes straight to Log.d.
 */
package com.belbeza.gs.plugin.core.logger;

import android.util.Log;

import com.belbeza.gs.plugin.core.context.PluginLog.LogSeverity;

/**
 * Log of the plugins' parts that have no plugin context at hand, through android.util.Log.
 */
public class Logger {
    private static final String TAG = "gs.Plugin";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        log(LogSeverity.WARN, message, null);
    }

    public static void warn(String message, Throwable error) {
        log(LogSeverity.WARN, message, error);
    }

    public static void error(String message, Throwable error) {
        log(LogSeverity.ERROR, message, error);
    }

    public static void log(LogSeverity severity, String message, Throwable error) {
        int priority = severity == LogSeverity.ERROR ? Log.ERROR : severity == LogSeverity.WARN ? Log.WARN : Log.INFO;
        // Example: warn("x", e) prints "x", a newline and then e's stack trace as a single entry
        // at WARN priority.
        Log.println(priority, TAG, error == null ? message : message + "\n" + Log.getStackTraceString(error));
    }
}
