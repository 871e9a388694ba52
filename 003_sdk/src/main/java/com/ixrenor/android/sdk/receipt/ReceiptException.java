package com.ixrenor.android.sdk.receipt;

/**
 * A gateway call of IReceiptService failed; the cause tells why.
 */
public class ReceiptException extends Exception {

    public ReceiptException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
