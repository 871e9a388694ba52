/*
 * Null-tolerant lookups into a TLV tree. Each helper returns null when the container is null or
 * the tag is absent; otherwise it returns the found value as bytes, text or an integer.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.tlv.BerTag;
import com.ixrenor.tlv.BerTlv;

public class SafeTlv {

    public static byte[] getBytes(BerTlv aTlv, BerTag aTag) {
        if(aTlv == null) {
            return null;
        }
        BerTlv found = aTlv.find(aTag);
        if(found == null) {
            return null;
        }
        return found.getBytesValue();
    }

    public static String getText(BerTlv aTlv, BerTag aTag) {
        if(aTlv == null) {
            return null;
        }
        BerTlv found = aTlv.find(aTag);
        if(found == null) {
            return null;
        }
        return found.getTextValue();
    }

    /**
     * Returns a boxed Integer so that a missing tag can be told apart from a value of zero.
     */
    public static Integer getInteger(BerTlv aTlv, BerTag aTag) {
        if(aTlv == null) {
            return null;
        }
        BerTlv found = aTlv.find(aTag);
        if(found == null) {
            return null;
        }
        return found.getIntValue();
    }
}
