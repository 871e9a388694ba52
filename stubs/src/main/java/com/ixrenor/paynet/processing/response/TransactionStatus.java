// Stand-in for the payment gateway client library: the order states a status reply names.
package com.ixrenor.paynet.processing.response;

/**
 * The states as the gateway writes them. A StatusResponse holds its state as one of these very
 * String objects, so a state may be compared with == as well as with equals.
 */
public final class TransactionStatus {

    public static final String PROCESSING = "Processing";
    public static final String APPROVED   = "Approved";
    public static final String DECLINED   = "Declined";
    public static final String ERROR      = "Error";

    private TransactionStatus() {
    }
}
