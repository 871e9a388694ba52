/*
 * Converts between byte arrays and hexadecimal text. The encoders split each byte into two 4-bit
 * halves and map each half to an uppercase digit. The decoder goes the other way, pairing digits
 * into bytes while skipping characters that are not hex digits.
 */
package net.garvetra.tso.utils;

import java.io.ByteArrayOutputStream;

public class HexUtils {

    public static String toHex(byte[] data) {
        StringBuilder res = new StringBuilder();
        for (byte b : data) {
            // The byte is masked before shifting because a negative byte would otherwise
            // sign-extend; for example, -1 becomes 0xFF and then 15, giving "FF".
            int n1 = (b & 0xFF) >> 4;
            int n2 = b & 0x0F;
            res.append(toHex(n1));
            res.append(toHex(n2));
        }
        return res.toString();
    }

    public static char[] toHexChar(byte[] data) {
        char[] result = new char[data.length * 2];
        int i = 0;
        for (byte b : data) {
            int n1 = (b & 0xFF) >> 4;
            int n2 = b & 0x0F;
            result[i] = toHex(n1);
            i++;
            result[i] = toHex(n2);
            i++;
        }
        return result;
    }

    /**
     * Accepts only 0 to 15 and returns uppercase letters for 10 to 15; any other value throws.
     */
    private static char toHex(int v) {
        if (v >= 0 && v <= 9) {
            return (char) ('0' + v);
        }
        if (v >= 10 && v <= 15) {
            return (char) ('A' + v - 10);
        }
        throw new IllegalArgumentException();
    }

    /**
     * For example, "1a 2" decodes as 1 and a giving 0x1A, then skips the space, then reads the
     * lone 2, which the end-of-input check writes as 0x02. An empty string returns an empty array.
     * The initial buffer size is only a capacity hint.
     */
    public static byte[] fromHex(String hex) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(hex.length() / 2);
        int i = 0;
        int n1 = -1;
        while (i < hex.length()) {
            // Advances past non-hex characters until a digit is found or the input ends; in the
            // latter case n1 stays -1 and nothing is written.
            while ((n1 = hexDigit(hex.charAt(i))) == -1) {
                i++;
                if (i >= hex.length()) break;
            }
            i++;
            if (i >= hex.length()) break;
            int n2 = hexDigit(hex.charAt(i));

            if (n2 != -1) {
                buf.write((byte) ((n1 << 4) | n2));
                n1 = -1;
                i++;
            } else {
                // a single digit followed by a non-hex character becomes a byte of its own
                buf.write((byte) n1);
            }
        }
        // An odd trailing digit with no partner is stored as a byte of its own.
        if (n1 != -1) {
            buf.write((byte) n1);
        }
        return buf.toByteArray();
    }

    /**
     * Accepts both cases and returns -1 for any other character, which callers use as a skip
     * signal.
     */
    public static int hexDigit(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        if (ch >= 'a' && ch <= 'f') {
            return ch - 'a' + 10;
        }
        if (ch >= 'A' && ch <= 'F') {
            return ch - 'A' + 10;
        }
        return -1;
    }

    public static char toHexDigit(int v) {
        if (v >= 0 && v <= 9) {
            return (char) ('0' + v);
        }
        if (v >= 10 && v <= 15) {
            return (char) ('A' + v - 10);
        }
        throw new IllegalArgumentException();
    }

}
