// Stand-in for the Adobe AIR runtime's Java API, which cannot run here (see README).
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

/** An ActionScript value: a Boolean, Integer, Double, String, or an Object with properties. */
public class FREObject {

    private final Object value;
    private final Map<String, FREObject> properties = new HashMap<>();

    FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    /** An ActionScript Object of the given class, with no properties yet. */
    public static FREObject newObject(String className, FREObject[] constructorArgs) throws FREWrongThreadException {
        return new FREObject(null);
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException("Expected " + type.getSimpleName() + ", got " + value);
        }
        return type.cast(value);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(String.class);
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Boolean.class);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Integer.class);
    }

    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Number.class).doubleValue();
    }

    /** A property set to null reads as null; a name never set, or a value that is no Object, throws. */
    public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
        if (value != null) {
            throw new FRETypeMismatchException("Expected Object, got " + value);
        }
        if (!properties.containsKey(name)) {
            throw new FRENoSuchNameException("No property " + name);
        }
        return properties.get(name);
    }

    public void setProperty(String name, FREObject propertyValue) throws FRETypeMismatchException,
            FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
        properties.put(name, propertyValue);
    }
}
