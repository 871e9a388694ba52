/*
 * Puts a length byte before the APDU data and hands the result to AbstractApduCommand as the tail
 * after the header.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

/**
 * An APDU with data: CLA INS P1 P2 Lc data.
 */
public abstract class AbstractApduBodyLengthCommand extends AbstractApduCommand {

    protected AbstractApduBodyLengthCommand(int aClass, int aInstruction, int aP1, int aP2, byte[] aData) {
        super(aClass, aInstruction, aP1, aP2, withLength(aData));
    }

    /**
     * For data {0xAA, 0xBB} this returns {2, 0xAA, 0xBB}; the cast keeps only the low eight bits
     * of the length.
     */
    private static byte[] withLength(byte[] aData) {
        byte[] ret = new byte[aData.length + 1];
        ret[0] = (byte) aData.length;
        System.arraycopy(aData, 0, ret, 1, aData.length);
        return ret;
    }
}
