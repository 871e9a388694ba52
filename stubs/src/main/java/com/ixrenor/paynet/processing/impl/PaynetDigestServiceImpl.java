// Stand-in for the payment gateway client library: SHA-1 control digest of an order request.
package com.ixrenor.paynet.processing.impl;

import com.ixrenor.paynet.processing.IPaynetDigestService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class PaynetDigestServiceImpl implements IPaynetDigestService {

    /**
     * Lowercase hex SHA-1 of login + client order id + order id + control key, without separators.
     */
    @Override
    public String createDigestForOrderRequest(String aLogin, String aClientOrderId, long aOrderId, String aMerchantControlKey) {
        return sha1Hex(aLogin + aClientOrderId + aOrderId + aMerchantControlKey);
    }

    public static String sha1Hex(String aText) {
        try {
            return Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(aText.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
