// Stand-in for the payment gateway client library: a sale with reader-encrypted card data.
package com.ixrenor.paynet.processing.request.reader;

public class ReaderSaleRequest extends AbstractReaderPaymentRequest {
}
