// Stand-in for the payment gateway client library: a pre-authorization with reader-encrypted card data.
package com.ixrenor.paynet.processing.request.reader;

public class ReaderAuthRequest extends AbstractReaderPaymentRequest {
}
