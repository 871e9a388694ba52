/*
 * Converts between byte arrays and upper-case hex text. Both format methods write each byte as two
 * digits through appendByte. parseHex drops whitespace, then turns each digit pair into one byte
 * through digit.
 */
package com.ixrenor.android.sdk.util;

/**
 * Hex text of byte arrays: spaced for logs, raw for data, and back.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String formatHex(byte[] aBuffer) {
        return formatHex(aBuffer, 0, aBuffer.length);
    }

    /**
     * Upper-case bytes separated by spaces, e.g. "01 A2 FF".
     */
    public static String formatHex(byte[] aBuffer, int aOffset, int aLength) {
        StringBuilder sb = new StringBuilder();
        // Covers indexes aOffset to aOffset + aLength - 1; a zero length gives an empty string.
        for (int i = aOffset; i < aOffset + aLength; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            appendByte(sb, aBuffer[i]);
        }
        return sb.toString();
    }

    public static String formatHexRaw(byte[] aBuffer) {
        return formatHexRaw(aBuffer, 0, aBuffer.length);
    }

    /**
     * Upper-case bytes without separators, e.g. "01A2FF".
     */
    public static String formatHexRaw(byte[] aBuffer, int aOffset, int aLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = aOffset; i < aOffset + aLength; i++) {
            appendByte(sb, aBuffer[i]);
        }
        return sb.toString();
    }

    /**
     * Whitespace is skipped and either case is read, so "9a 03" and "9A03" give the same bytes.
     */
    public static byte[] parseHex(String aHex) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < aHex.length(); i++) {
            char c = aHex.charAt(i);
            if (!Character.isWhitespace(c)) {
                digits.append(c);
            }
        }
        // Checked after whitespace is removed, so "9A 0" fails while "9A 03" passes.
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits in '" + aHex + "'");
        }
        byte[] ret = new byte[digits.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            // The first digit of a pair is the high nibble: "9A" gives (9 << 4) | 10 = 154, stored
            // as the byte -102.
            ret[i] = (byte) ((digit(digits.charAt(i * 2)) << 4) | digit(digits.charAt(i * 2 + 1)));
        }
        return ret;
    }

    private static int digit(char aChar) {
        int value = Character.digit(aChar, 16);
        if (value < 0) {
            throw new IllegalArgumentException("Not a hex digit: " + aChar);
        }
        return value;
    }

    private static void appendByte(StringBuilder aSb, byte aByte) {
        // The mask drops the sign bits that the shift brings into negative bytes: for -102, -102
        // >> 4 is -7, and -7 & 0x0F is 9, giving "9A".
        aSb.append(DIGITS[(aByte >> 4) & 0x0F]).append(DIGITS[aByte & 0x0F]);
    }
}
