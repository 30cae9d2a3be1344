package com.belbeza.examples;

import android.app.Activity;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.dralatec.traceback.air.DralatecTracebackExtension;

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
 * then calls the functions of the context's table with the input's ActionScript values.
 *
 * Input lines: {@code traceback <handler class> <arguments as JSON values>}. A traceback function
 * is found by its handler's class; JSON arrays become AS3 arrays, JSON objects AS3 objects.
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

        for (List<Object> command : Hosts.commands(2)) {
            System.out.println("> " + command);
            if (command.get(0).equals("traceback")) {
                FREFunction function = byHandler(functions, (String) command.get(1));
                FREObject[] args = new FREObject[command.size() - 2];
                for (int i = 0; i < args.length; i++) {
                    args[i] = toFRE(command.get(i + 2));
                }
                try {
                    System.out.println("  returned: " + describe(function.call(tracebackContext, args)));
                } catch (RuntimeException e) {
                    System.out.println("  threw: " + e);
                }
                Hosts.printLogs("DralatecTraceback");
            }
        }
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

    public static FREObject toFRE(Object value) throws Exception {
        if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        } else if (value instanceof Integer) {
            return FREObject.newObject((Integer) value);
        } else if (value instanceof Number) {
            return FREObject.newObject(((Number) value).doubleValue());
        } else if (value instanceof String) {
            return FREObject.newObject((String) value);
        } else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            FREArray array = FREArray.newArray(json.length());
            for (int i = 0; i < json.length(); i++) {
                array.setObjectAt(i, toFRE(json.get(i)));
            }
            return array;
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            FREObject object = FREObject.newObject("Object", null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.setProperty(key, toFRE(json.get(key)));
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
