// Stand-in for the payment gateway client library: a sale paid in cash.
package com.ixrenor.paynet.processing.request;

public class CashSaleRequest extends AbstractPaymentRequest {
}
