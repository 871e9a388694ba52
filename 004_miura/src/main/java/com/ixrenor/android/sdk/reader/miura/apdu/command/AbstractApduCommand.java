package com.ixrenor.android.sdk.reader.miura.apdu.command;

import com.ixrenor.android.sdk.reader.miura.apdu.LrcUtil;
import com.ixrenor.android.sdk.util.HexUtil;

/**
 * An APDU in one frame: NAD 01, PCB 00, LEN, the APDU bytes, and the LRC (XOR of all bytes before
 * it). This class sends the header CLA INS P1 P2 alone.
 */
public abstract class AbstractApduCommand implements IApduCommand {

    private static final byte NAD = 0x01;
    private static final byte PCB = 0x00;

    private final byte[] buffer;

    protected AbstractApduCommand(int aClass, int aInstruction, int aP1, int aP2) {
        this(aClass, aInstruction, aP1, aP2, new byte[0]);
    }

    /**
     * The APDU is the header followed by aTail.
     */
    AbstractApduCommand(int aClass, int aInstruction, int aP1, int aP2, byte[] aTail) {
        int apduLength = 4 + aTail.length;
        buffer = new byte[apduLength + 4];
        buffer[0] = NAD;
        buffer[1] = PCB;
        buffer[2] = (byte) apduLength;
        buffer[3] = (byte) aClass;
        buffer[4] = (byte) aInstruction;
        buffer[5] = (byte) aP1;
        buffer[6] = (byte) aP2;
        System.arraycopy(aTail, 0, buffer, 7, aTail.length);
        buffer[buffer.length - 1] = LrcUtil.computeLrc(buffer, 0, buffer.length - 1);
    }

    @Override
    public byte[] getBuffer() {
        return buffer;
    }

    @Override
    public String toString() {
        return "Apdu{" + HexUtil.formatHex(buffer, 3, buffer.length - 4) + "}";
    }
}
