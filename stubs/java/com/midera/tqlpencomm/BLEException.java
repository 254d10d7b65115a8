/* Stand-in for the pen SDK's exception type (the pen is a device that can't be had here). */
package com.midera.tqlpencomm;

public class BLEException extends Exception {
    public BLEException(String message) {
        super(message);
    }
}
