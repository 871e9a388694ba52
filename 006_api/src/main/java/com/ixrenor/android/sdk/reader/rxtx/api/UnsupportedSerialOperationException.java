/*
 * Checked exception for a serial operation that is not supported, passing its detail message and
 * cause to the superclass.
 */
package com.ixrenor.android.sdk.reader.rxtx.api;

public class UnsupportedSerialOperationException extends Exception {

    public UnsupportedSerialOperationException(String aDetailMessage, Throwable aThrowable) {
        super(aDetailMessage, aThrowable);
    }
}
