/*
 * XORs aLength bytes of aBuffer starting at aFrom into one check byte; a zero length returns 0.
 */
package com.ixrenor.android.sdk.reader.miura.apdu;

public class LrcUtil {

    public static byte computeLrc(byte[] aBuffer, int aFrom, int aLength) {
        byte lrc = 0;
        int to = aFrom+aLength;
        for(int i=aFrom; i<to; i++) {
            lrc ^= aBuffer[i];
        }
        return lrc;
    }
}
