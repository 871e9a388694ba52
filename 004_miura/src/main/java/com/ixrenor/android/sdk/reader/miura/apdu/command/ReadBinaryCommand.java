/*
 * Validates a read request and packs its offset into P1, P2 and the body of a CLA 0x00, INS 0xB0
 * command, choosing a short or long form by the size of the offset.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

public class ReadBinaryCommand extends AbstractApduBodyCommand {

    public static ReadBinaryCommand create(int aOffset, int aLength) {
        if (aLength > 255) {
            throw new IllegalArgumentException("length must be less than 255");
        }

        if(aOffset < 0) {
            throw new IllegalArgumentException("offset must not be negative");
        }

        if(aOffset > 0x7FFFFF) {
            throw new IllegalArgumentException("offset must not be more then 524287");
        }

        byte p1;
        byte p2;
        byte[] data;

        // Offsets above 0x7FFF use the long form: P1 is 0x80 plus offset bits 16-23, P2 is bits
        // 8-15, and the body is 0x01, the low byte, then the length; e.g. offset 0x12345 gives P1
        // 0x81, P2 0x23 and body 01 45 len.
        if(aOffset > 0x7FFF) {
            p1 = (byte) (0x80 + ((aOffset >> 16) & 0xFF));
            p2 = (byte) ((aOffset >> 8) & 0xFF);
            byte data_field = (byte) (aOffset & 0xFF);
            byte length     = (byte) aLength;
            data = new byte[] {0x01,data_field,length};
        } else {
            // In the short form the offset splits across P1 and P2 and the body is the length
            // alone, e.g. offset 0x1234 with length 16 gives P1 0x12, P2 0x34 and body 0x10.
            p1 = (byte) (aOffset >>> 8);
            p2 = (byte) aOffset;
            byte data_field = (byte) aLength;
            data = new byte[] {data_field};
        }

        return new ReadBinaryCommand(
                (byte) 0x00, (byte) 0xB0, p1, p2, data, aOffset, aLength
        );
    }

    private ReadBinaryCommand(byte aClass, byte aInstruction, byte aP1, byte aP2, byte[] aArray, int aOffset, int aLength) {
        super(aClass, aInstruction, aP1, aP2, aArray);
        offset = aOffset;
        length = aLength;
    }

    @Override
    public String toString() {
        return "ReadBinaryCommand{" +
                "offset=" + offset +
                ", length=" + length +
                '}';
    }

    private final int offset;
    private final int length;
}
