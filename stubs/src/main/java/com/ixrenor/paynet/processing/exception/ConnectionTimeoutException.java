// Stand-in for the payment gateway client library: the gateway did not answer in time.
package com.ixrenor.paynet.processing.exception;

public class ConnectionTimeoutException extends ConnectionIOException {

    public ConnectionTimeoutException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
