// Stand-in for the Adobe AIR runtime's Java API (FlashRuntimeExtensions), which no registry serves.
package com.adobe.fre;

/** An ActionScript value handed to a function. Only strings are made here. */
public class FREObject {
    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    /** The host's part: makes an argument from a string. */
    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return value;
    }
}
