/*
 * Builds a stream-binary command (CLA 0x00, INS 0xD7, P1 1, P2 0) whose body is an E0 TLV with the
 * offset and size as three-byte values and a one-byte timeout of 100.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

import com.ixrenor.android.sdk.reader.miura.tlv.Tags;
import com.ixrenor.tlv.BerTlvBuilder;

public class StreamBinaryCommand extends AbstractApduBodyLengthCommand {


    public StreamBinaryCommand(long aOffset, int aSize) {
        super(
                0x00,         // class         CLA=0
                0xD7,         // instruction   INS = D7
                0x01,         // P1  1
                0x00,         // P2  0
                createArray(aOffset,aSize)
                );
        // The size and offset are stored only for toString.
        size = aSize;
        offset = aOffset;
    }

    private static byte[] createArray(long aOffset, int aSize) {
        BerTlvBuilder builder = new BerTlvBuilder(Tags.E0_STREAM_BINARY);
        builder.addBytes(Tags._DFA301_OFFSET,    create24Bytes(aOffset));
        builder.addBytes(Tags._DFA302_SIZE,      create24Bytes(aSize));
        builder.addBytes(Tags._DFA303_TIMEOUT,   new byte[]{100});

        return builder.buildArray();
    }

    /**
     * Writes the low 24 bits big-endian and drops any higher bits, e.g. 70000 (0x011170) gives 01
     * 11 70; a negative value sign-extends, so -1 gives FF FF FF.
     */
    public static byte[] create24Bytes(long aSize) {
        byte[] buf = new byte[3];

        buf[0] = (byte) ((aSize >> 16)  & 0xFF);
        buf[1] = (byte) ((aSize >> 8)   & 0xFF);
        buf[2] = (byte) ((aSize )       & 0xFF);

        return buf;
    }

    private final int size;
    private final long offset;

    @Override
    public String toString() {
        return "StreamBinaryCommand{" +
                "size=" + size +
                ", offset=" + offset +
                '}';
    }
}
