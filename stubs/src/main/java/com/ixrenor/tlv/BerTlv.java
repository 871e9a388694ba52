// Stand-in for the SDK maker's BER-TLV library: one TLV; a constructed one also holds its parsed children.
package com.ixrenor.tlv;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BerTlv {

    private final BerTag       tag;
    private final byte[]       value;
    private final List<BerTlv> children;

    public BerTlv(BerTag aTag, byte[] aValue, List<BerTlv> aChildren) {
        tag = aTag;
        value = aValue;
        children = aChildren == null ? Collections.<BerTlv>emptyList() : aChildren;
    }

    public BerTag getTag() {
        return tag;
    }

    public boolean isTag(BerTag aTag) {
        return tag.equals(aTag);
    }

    public boolean isConstructed() {
        return tag.isConstructed();
    }

    public List<BerTlv> getValues() {
        return children;
    }

    /**
     * This TLV itself or the first match below it, depth first; null when there is none.
     */
    public BerTlv find(BerTag aTag) {
        if (isTag(aTag)) {
            return this;
        }
        for (BerTlv child : children) {
            BerTlv found = child.find(aTag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every match below this TLV, depth first; empty when there is none.
     */
    public List<BerTlv> findAll(BerTag aTag) {
        List<BerTlv> ret = new ArrayList<>();
        for (BerTlv child : children) {
            if (child.isTag(aTag)) {
                ret.add(child);
            }
            ret.addAll(child.findAll(aTag));
        }
        return ret;
    }

    /**
     * The encoded value; for a constructed TLV the encoding of its children. May be empty.
     */
    public byte[] getBytesValue() {
        return value;
    }

    public String getTextValue() {
        return new String(value, StandardCharsets.US_ASCII);
    }

    /**
     * Unsigned big-endian.
     */
    public int getIntValue() {
        int ret = 0;
        for (byte b : value) {
            ret = (ret << 8) | (b & 0xFF);
        }
        return ret;
    }

    /**
     * The value as hex digits, so BCD bytes 13 45 07 read "134507".
     */
    public String getHexValue() {
        return Hex.format(value, 0, value.length);
    }

    @Override
    public String toString() {
        return isConstructed() ? tag + " " + children : tag + "=" + getHexValue();
    }
}
