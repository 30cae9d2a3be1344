// Stand-in for the Adobe AIR runtime's Java API, which cannot run here (see README).
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps elements in a Java list; AIR's FREArray instead refers to a runtime ActionScript Array.
 */
public class FREArray extends FREObject {

    private final List<FREObject> elements = new ArrayList<>();

    private FREArray() {
        super(null);
    }

    public static FREArray newArray(int numElements) throws FREWrongThreadException {
        FREArray array = new FREArray();
        for (int i = 0; i < numElements; i++) {
            array.elements.add(null);
        }
        return array;
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return elements.size();
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        return elements.get((int) index);
    }

    public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException, FRETypeMismatchException,
            FREWrongThreadException {
        while (elements.size() <= index) {
            elements.add(null);
        }
        elements.set((int) index, value);
    }
}
