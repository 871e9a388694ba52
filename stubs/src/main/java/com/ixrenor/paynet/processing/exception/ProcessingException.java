// Stand-in for the payment gateway client library: the gateway could not process a request.
package com.ixrenor.paynet.processing.exception;

import com.ixrenor.paynet.processing.ResponseError;

import java.util.UUID;

public class ProcessingException extends Exception {

    private final UUID          serialNumber;
    private final ResponseError error;
    private final String        merchantOrderId;

    public ProcessingException(UUID aSerialNumber, ResponseError aError, String aMessage, String aMerchantOrderId) {
        super(aMessage);
        serialNumber = aSerialNumber;
        error = aError;
        merchantOrderId = aMerchantOrderId;
    }

    protected ProcessingException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
        serialNumber = null;
        error = ResponseError.INTERNAL_ERROR;
        merchantOrderId = null;
    }

    public UUID getSerialNumber() {
        return serialNumber;
    }

    public ResponseError getError() {
        return error;
    }

    public String getMerchantOrderId() {
        return merchantOrderId;
    }
}
