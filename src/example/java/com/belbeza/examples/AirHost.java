package com.belbeza.examples;

import android.app.Activity;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.belbeza.jcusercentrics.JCUsercentrics;
import com.dralatec.traceback.air.DralatecTracebackExtension;
import com.mivofen.ane.Extension;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Does the AIR runtime's part for the native extensions: loads an extension, creates its context,
 * then calls the functions of the context's table with the input's ActionScript values, printing
 * what they return, what the SDK stand-ins log and the status events that callbacks dispatch.
 *
 * Input lines:
 * {@code traceback <handler class> <arguments as JSON values>}: a traceback function, found by its
 * handler's class; JSON arrays become AS3 arrays, JSON objects AS3 objects.
 * {@code consent <function> <arguments as JSON values>}: a consent function; JSON objects and
 * arrays go as JSON text, as the AS3 side sends them, and callbacks as their ids.
 * {@code user <press positive|negative|neutral, check index, cancel>}: the user on the shown dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

    public static void main(String[] args) {
        Hosts.main(AirHost.class, "src/example/input/air-host.txt", args);
    }

    @Test
    public void host() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext.setHost(activity, (context, code, level) ->
                System.out.printf("  status event: code=%s level=%s%n", code, level));

        FREExtension traceback = new DralatecTracebackExtension();
        traceback.initialize();
        FREContext tracebackContext = traceback.createContext(null);
        Map<String, FREFunction> functions = tracebackContext.getFunctions();

        FREExtension ane = new Extension();
        ane.initialize();
        FREContext consentContext = ane.createContext(JCUsercentrics.class.getName());
        Map<String, FREFunction> consentFunctions = consentContext.getFunctions();

        for (List<Object> command : Hosts.commands(2)) {
            System.out.println("> " + command);
            String target = (String) command.get(0);
            if (target.equals("user")) {
                Hosts.user((String) command.get(1), command.size() > 2 ? command.get(2) : null);
            } else {
                boolean isTraceback = target.equals("traceback");
                FREContext context = isTraceback ? tracebackContext : consentContext;
                FREFunction function = isTraceback ? byHandler(functions, (String) command.get(1))
                        : consentFunctions.get(command.get(1));
                FREObject[] args = new FREObject[command.size() - 2];
                for (int i = 0; i < args.length; i++) {
                    args[i] = toFRE(command.get(i + 2), !isTraceback);
                }
                try {
                    System.out.println("  returned: " + describe(function.call(context, args)));
                } catch (RuntimeException e) {
                    System.out.println("  threw: " + e);
                }
            }
            Hosts.runMainLooper(300);
            Hosts.printDialog();
            Hosts.printLogs("DralatecTraceback", "Usercentrics");
        }
        consentContext.dispose();
        ane.dispose();
        tracebackContext.dispose();
        traceback.dispose();
    }

    /** The table entry whose handler has the given class name; its ActionScript name stays unread. */
    public static FREFunction byHandler(Map<String, FREFunction> functions, String handlerClass) {
        for (FREFunction function : functions.values()) {
            if (function.getClass().getSimpleName().equals(handlerClass)) {
                return function;
            }
        }
        throw new IllegalArgumentException("No function with handler " + handlerClass);
    }

    /** An ActionScript value; with jsonAsText, JSON objects and arrays go as their JSON text. */
    public static FREObject toFRE(Object value, boolean jsonAsText) throws Exception {
        if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        } else if (value instanceof Integer) {
            return FREObject.newObject((Integer) value);
        } else if (value instanceof Number) {
            return FREObject.newObject(((Number) value).doubleValue());
        } else if (value instanceof String || (jsonAsText && value != JSONObject.NULL)) {
            return FREObject.newObject(value.toString());
        } else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            FREArray array = FREArray.newArray(json.length());
            for (int i = 0; i < json.length(); i++) {
                array.setObjectAt(i, toFRE(json.get(i), false));
            }
            return array;
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            FREObject object = FREObject.newObject("Object", null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.setProperty(key, toFRE(json.get(key), false));
            }
            return object;
        }
        return null;
    }

    static String describe(FREObject value) throws Exception {
        if (value == null) {
            return "null";
        }
        for (int type = 0; ; type++) {
            try {
                switch (type) {
                    case 0:
                        return String.valueOf(value.getAsBool());
                    case 1:
                        return String.valueOf(value.getAsInt());
                    case 2:
                        return String.valueOf(value.getAsDouble());
                    default:
                        return JSONObject.quote(value.getAsString());
                }
            } catch (FRETypeMismatchException e) {
                if (type > 2) {
                    return "(object)";
                }
            }
        }
    }
}
