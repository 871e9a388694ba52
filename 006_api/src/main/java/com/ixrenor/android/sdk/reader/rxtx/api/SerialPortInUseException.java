/*
 * Checked exception signalling a serial port already in use, carrying a detail message and the
 * underlying cause.
 */
package com.ixrenor.android.sdk.reader.rxtx.api;

public class SerialPortInUseException extends Exception {

    public SerialPortInUseException(String aDetailMessage, Throwable aThrowable) {
        super(aDetailMessage, aThrowable);
    }

}
