/*
 * Checks that BankCardUtil.getCardType names a brand from a number's leading digits, gives
 * UNKNOWN_CARD when nothing matches, and gives INSUFFICIENT_DIGITS for three digits.
 */
package com.ixrenor.android.sdk.card;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BankCardUtilTest {

    @Test
    public void cardTypeComesFromTheLongestKnownPrefix() {
        assertEquals(BankCardUtil.VISA, BankCardUtil.getCardType("4111111111111111"));
        // Starts with 4 like the Visa number above, yet gets VISA_ELECTRON, so its longer leading
        // digits decide.
        assertEquals(BankCardUtil.VISA_ELECTRON, BankCardUtil.getCardType("4026000000000002"));
        assertEquals(BankCardUtil.MASTERCARD, BankCardUtil.getCardType("5500000000000004"));
        assertEquals(BankCardUtil.MAESTRO, BankCardUtil.getCardType("5800000000000000"));
        assertEquals(BankCardUtil.AUSTRALIAN_BANKCARD, BankCardUtil.getCardType("5610000000000000"));
        assertEquals(BankCardUtil.UNKNOWN_CARD, BankCardUtil.getCardType("9999000000000000"));
        assertEquals(BankCardUtil.INSUFFICIENT_DIGITS, BankCardUtil.getCardType("411"));
    }
}
