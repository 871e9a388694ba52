/*
 * Builds the hex SHA-1 control digest for a payment request. It joins the endpoint id, order id,
 * amount in minor units, customer email and merchant control key, then hashes the UTF-8 bytes of
 * the result. getAmountAsString is public and can also be used on its own as the amount formatter.
 */
package com.ixrenor.android.sdk.receipt.impl;

import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;

public class PaynetDigestUtil {

	private static final Logger LOG = LoggerUtil.create(PaynetDigestUtil.class);

	public static String createDigestForPaymentRequest(long aEndPointId, String aMerchantOrderId, BigDecimal aAmount, String aCustomerEmail, String aMerchantControlKey) {
		if(aAmount == null) {
			throw new IllegalArgumentException("amount is null");
		}
		StringBuilder sb = new StringBuilder();
		// Fields are joined with no separator, and a null string appends as "null".
		sb.append(aEndPointId);
		sb.append(aMerchantOrderId);
		sb.append(getAmountAsString(aAmount));
		sb.append(aCustomerEmail);
		sb.append(aMerchantControlKey);
		String digest = createHash(sb);
		if(LOG.isDebugEnabled()) {
			// the digest source contains the merchant control key, so it is not logged
			LOG.debug("Digest for payment request by SID {}: {}", aEndPointId, digest);
		}
		return digest;
	}

	private static MessageDigest getShaDigest() {
		// Java's "SHA" algorithm name means SHA-1, giving 20 bytes and so 40 lowercase hex
		// characters after encodeHex.
		return getDigest("SHA");
	}

	public static byte[] sha(byte[] data) {
		return getShaDigest().digest(data);
	}

	private static String createHash(StringBuilder aStrBuilder) {
		try {
			byte[] plainBytes = aStrBuilder.toString().getBytes("utf-8");
			return new String(Hex.encodeHex(sha(plainBytes)));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Can't find 'utf-8' encoding");
		}
	}

	static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public static String getAmountAsString(BigDecimal aAmount) {
		BigDecimal mult_bd = new BigDecimal(100);
		// Rounds to two decimals half-even, then shifts to minor units: 12.345 becomes 12.34 then
		// 1234, and 12.355 becomes 12.36 then 1236.
		return String.valueOf(aAmount.setScale(2, BigDecimal.ROUND_HALF_EVEN).multiply(mult_bd).intValue());
	}

}
