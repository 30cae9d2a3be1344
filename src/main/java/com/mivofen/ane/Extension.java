package com.mivofen.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry point that the AIR runtime loads. The context type names the Context subclass to create,
 * e.g. "com.belbeza.jcusercentrics.JCUsercentrics". Also the log of every part built on it.
 */
public class Extension implements FREExtension {
    private static final String TAG = "ANE";

    @Override
    public void initialize() {
        debug("extension initialized");
    }

    @Override
    public FREContext createContext(String contextType) {
        try {
            return Class.forName(contextType).asSubclass(Context.class).newInstance();
        } catch (Exception e) {
            warn(e, "can't create context %s", contextType);
            return null;
        }
    }

    @Override
    public void dispose() {
        debug("extension disposed");
    }

    private static String format(String fmt, Object... args) {
        // Formats only when arguments are given, so a '%' in a plain message is left alone.
        return args.length > 0 ? String.format(fmt, args) : String.valueOf(fmt);
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void warn(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    public static void warn(Throwable throwable, String fmt, Object... args) {
        Log.w(TAG, format(fmt, args), throwable);
    }
}
