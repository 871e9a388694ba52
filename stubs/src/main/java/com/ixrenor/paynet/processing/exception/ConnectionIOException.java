// Stand-in for the payment gateway client library: the gateway could not be reached or answered with an HTTP error.
package com.ixrenor.paynet.processing.exception;

public class ConnectionIOException extends ProcessingException {

    public ConnectionIOException(String aMessage) {
        super(aMessage, null);
    }

    public ConnectionIOException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
