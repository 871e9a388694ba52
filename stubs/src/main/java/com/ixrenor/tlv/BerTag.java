// Stand-in for the SDK maker's BER-TLV library (not on Maven Central): a BER tag, compared by its bytes.
package com.ixrenor.tlv;

import java.util.Arrays;

public class BerTag {

    public final byte[] bytes;

    public BerTag(byte[] aBuf, int aOffset, int aLength) {
        bytes = Arrays.copyOfRange(aBuf, aOffset, aOffset + aLength);
    }

    public BerTag(int aFirstByte) {
        this(new byte[]{(byte) aFirstByte}, 0, 1);
    }

    public BerTag(int aFirstByte, int aSecondByte) {
        this(new byte[]{(byte) aFirstByte, (byte) aSecondByte}, 0, 2);
    }

    /**
     * Bit 6 of the first byte marks a constructed tag.
     */
    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    @Override
    public boolean equals(Object aOther) {
        return aOther instanceof BerTag && Arrays.equals(bytes, ((BerTag) aOther).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Hex.format(bytes, 0, bytes.length);
    }
}
