// Stand-in for the payment gateway client library: control digests of requests.
package com.ixrenor.paynet.processing;

public interface IPaynetDigestService {

    String createDigestForOrderRequest(String aLogin, String aClientOrderId, long aOrderId, String aMerchantControlKey);
}
