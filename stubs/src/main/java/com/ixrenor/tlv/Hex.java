// Stand-in for the SDK maker's BER-TLV library: hex text of bytes for its log lines and BCD values.
package com.ixrenor.tlv;

class Hex {

    static String format(byte[] aBuf, int aOffset, int aLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = aOffset; i < aOffset + aLength; i++) {
            sb.append(Character.forDigit((aBuf[i] >> 4) & 0x0F, 16)).append(Character.forDigit(aBuf[i] & 0x0F, 16));
        }
        return sb.toString().toUpperCase();
    }

    static byte[] parse(String aHex) {
        byte[] ret = new byte[aHex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(aHex.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }
}
