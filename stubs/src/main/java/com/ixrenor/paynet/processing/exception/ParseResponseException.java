// Stand-in for the payment gateway client library: a gateway reply could not be read.
package com.ixrenor.paynet.processing.exception;

public class ParseResponseException extends ProcessingException {

    public ParseResponseException(String aMessage) {
        super(aMessage, null);
    }

    public ParseResponseException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
