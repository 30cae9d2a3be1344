// Stand-in for the Adobe AIR runtime's Java API, which cannot run here (see README).
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
    public FRENoSuchNameException(String message) {
        super(message);
    }
}
