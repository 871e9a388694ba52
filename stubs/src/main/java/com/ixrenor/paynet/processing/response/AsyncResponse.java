// Stand-in for the payment gateway client library: the gateway took an order; its outcome comes by status.
package com.ixrenor.paynet.processing.response;

import java.util.UUID;

public class AsyncResponse {

    private final UUID serialNumber;
    private String     merchantOrderId;
    private long       paynetOrderId;

    public AsyncResponse(UUID aSerialNumber) {
        serialNumber = aSerialNumber;
    }

    public UUID getSerialNumber() { return serialNumber; }
    public String getMerchantOrderId() { return merchantOrderId; }
    public void setMerchantOrderId(String aMerchantOrderId) { merchantOrderId = aMerchantOrderId; }
    public long getPaynetOrderId() { return paynetOrderId; }
    public void setPaynetOrderId(long aPaynetOrderId) { paynetOrderId = aPaynetOrderId; }
}
