// Stand-in for the Adobe AIR runtime's Java API, which cannot run here (see README).
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
    public FRETypeMismatchException(String message) {
        super(message);
    }
}
