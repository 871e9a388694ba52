/*
 * Checked exception for a serial port that cannot be found by name, carrying a message and
 * underlying cause.
 */
package com.ixrenor.android.sdk.reader.rxtx.api;

public class NoSuchSerialPortException extends Exception {

    public NoSuchSerialPortException(String aDetailMessage, Throwable aThrowable) {
        super(aDetailMessage, aThrowable);
    }
}
