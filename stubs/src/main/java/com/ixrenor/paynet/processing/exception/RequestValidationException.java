// Stand-in for the payment gateway client library: the gateway rejected the request's data.
package com.ixrenor.paynet.processing.exception;

import com.ixrenor.paynet.processing.ResponseError;

import java.util.UUID;

public class RequestValidationException extends Exception {

    private final UUID          serialNumber;
    private final ResponseError error;
    private final String        merchantOrderId;

    public RequestValidationException(UUID aSerialNumber, ResponseError aError, String aMessage, String aMerchantOrderId) {
        super(aMessage);
        serialNumber = aSerialNumber;
        error = aError;
        merchantOrderId = aMerchantOrderId;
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
