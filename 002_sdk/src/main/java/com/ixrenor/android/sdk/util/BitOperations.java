package com.ixrenor.android.sdk.util;

public class BitOperations {

    /**
     * Bit 0 is the least significant bit, so isSet(0x05, 2) is true.
     */
    public static boolean isSet(byte aValue, int aBit) {
        return (aValue & (1 << aBit)) != 0;
    }
}
