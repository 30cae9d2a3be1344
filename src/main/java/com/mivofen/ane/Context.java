/*
 * Base class for AIR extension contexts that expose methods by name. A subclass registers function
 * names. getFunctions runs initContext on its first call and builds one FREFunction per name. Each
 * call goes through callMethod, which finds a public method of that name by reflection and
 * converts each ActionScript argument by the parameter's declared type. It invokes the method on
 * this context and, when generateResponseObject is true, converts the return value back. Failures
 * are logged through Extension and give a null result.
 */
package com.mivofen.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lantatra.json.JSONTools;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An extension context whose functions are its public methods: each registered name calls the
 * method of that name. Arguments are converted by the parameter's type (String, boolean and
 * numbers as ActionScript values, maps from JSON text, a Closure from the callback's id); when
 * generateResponseObject is set, the return value goes back, maps and lists as JSON text.
 */
public abstract class Context extends FREContext {

    /**
     * False by default, so every call returns null to ActionScript until a subclass sets it.
     */
    protected boolean generateResponseObject;
    /**
     * A name may be registered twice; the map built in getFunctions keeps one entry per name.
     */
    private final List<String> functionNames = new ArrayList<>();
    private boolean initialized;

    /**
     * Only V2 exists: the calling convention described above.
     */
    public Context(ContextVersion version) {
    }

    protected void registerFunction(String name) {
        functionNames.add(name);
    }

    /**
     * Runs once, before the first function table is handed out; subclasses create their helpers here.
     */
    protected void initContext() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // The flag limits initContext to the first getFunctions, even if the runtime asks for the
        // table again.
        if (!initialized) {
            initialized = true;
            initContext();
        }
        Map<String, FREFunction> functions = new HashMap<>();
        for (final String name : functionNames) {
            functions.put(name, new FREFunction() {
                @Override
                public FREObject call(FREContext context, FREObject[] args) {
                    return callMethod(name, args);
                }
            });
        }
        return functions;
    }

    private FREObject callMethod(String name, FREObject[] args) {
        try {
            // getMethods includes inherited public methods in no fixed order, so with overloads of
            // one name whichever comes first is called.
            for (Method method : getClass().getMethods()) {
                if (method.getName().equals(name)) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Missing trailing arguments become null, and extra ones are ignored. A
                        // null passed to a primitive parameter makes invoke throw
                        // IllegalArgumentException, which is logged as wrong arguments.
                        values[i] = i < args.length ? toJava(args[i], types[i]) : null;
                    }
                    Object result = method.invoke(this, values);
                    return generateResponseObject ? toFRE(result) : null;
                }
            }
            Extension.warn("%s: no such function", name);
        } catch (InvocationTargetException e) {
            // invoke wraps an exception thrown by the called method, so its cause is logged.
            Extension.warn(e.getCause(), "%s failed", name);
        } catch (Exception e) {
            Extension.warn(e, "%s: wrong arguments", name);
        }
        return null;
    }

    private Object toJava(FREObject arg, Class<?> type) throws Exception {
        if (arg == null) {
            return null;
        } else if (type == String.class) {
            return arg.getAsString();
        } else if (type == boolean.class || type == Boolean.class) {
            return arg.getAsBool();
        } else if (type == int.class || type == Integer.class) {
            return arg.getAsInt();
        } else if (type == double.class || type == Double.class) {
            return arg.getAsDouble();
        } else if (type == Closure.class) {
            return new Closure(this, arg.getAsString());
        } else if (Map.class.isAssignableFrom(type)) {
            // Map parameters take JSON object text; e.g. "{"a":1}" becomes a map with a -> 1.
            return JSONTools.jsonToMap(new JSONObject(arg.getAsString()));
        }
        throw new IllegalArgumentException("Unsupported parameter type " + type.getName());
    }

    private static FREObject toFRE(Object value) throws Exception {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        } else if (value instanceof Integer) {
            return FREObject.newObject((Integer) value);
        } else if (value instanceof Number) {
            // Any other Number, such as a Long or Float, goes back as an ActionScript Number
            // through its double value.
            return FREObject.newObject(((Number) value).doubleValue());
        } else if (value instanceof Map || value instanceof Collection) {
            // Maps and collections go back as JSON text, which the ActionScript side has to parse.
            return FREObject.newObject(JSONObject.wrap(value).toString());
        }
        return FREObject.newObject(value.toString());
    }

    @Override
    public void dispose() {
        Extension.debug("%s disposed", getClass().getName());
    }
}
