// Stand-in for the SDK maker's BER-TLV library: parses BER-TLV bytes (multi-byte tags, short and long lengths).
package com.ixrenor.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BerTlvParser {

    /**
     * The first TLV of the buffer.
     */
    public BerTlv parseConstructed(byte[] aBuf) {
        return parse(aBuf, 0, aBuf.length).get(0);
    }

    public BerTlvs parse(byte[] aBuf) {
        return new BerTlvs(parse(aBuf, 0, aBuf.length));
    }

    private List<BerTlv> parse(byte[] aBuf, int aOffset, int aLength) {
        List<BerTlv> ret = new ArrayList<>();
        int pos = aOffset;
        int end = aOffset + aLength;
        while (pos < end) {
            int tagStart = pos;
            if ((aBuf[pos++] & 0x1F) == 0x1F) {
                while ((aBuf[pos++] & 0x80) != 0) {
                    // more tag bytes follow
                }
            }
            BerTag tag = new BerTag(aBuf, tagStart, pos - tagStart);
            int length = aBuf[pos++] & 0xFF;
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (aBuf[pos++] & 0xFF);
                }
            }
            if (pos + length > end) {
                throw new IllegalArgumentException("TLV " + tag + " needs " + length + " bytes, " + (end - pos) + " left");
            }
            byte[] value = Arrays.copyOfRange(aBuf, pos, pos + length);
            ret.add(new BerTlv(tag, value, tag.isConstructed() ? parse(aBuf, pos, length) : null));
            pos += length;
        }
        return ret;
    }
}
