/*
 * Checks the payment digest and the minor-unit amount string produced by PaynetDigestUtil.
 */
package com.ixrenor.android.sdk.receipt.impl;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class PaynetDigestUtilTest {

    @Test
    public void digestIsSha1OfEndpointOrderMinorUnitsEmailAndKey() {
        assertEquals(DigestUtils.sha1Hex("853order-11050a@b.example" + "key"),
                PaynetDigestUtil.createDigestForPaymentRequest(853, "order-1", new BigDecimal("10.5"), "a@b.example", "key"));
        // 1.005 gives 100.5 minor units, written as 100, and 0.01 gives 1.
        assertEquals("100", PaynetDigestUtil.getAmountAsString(new BigDecimal("1.005")));
        assertEquals("1", PaynetDigestUtil.getAmountAsString(new BigDecimal("0.01")));
    }
}
