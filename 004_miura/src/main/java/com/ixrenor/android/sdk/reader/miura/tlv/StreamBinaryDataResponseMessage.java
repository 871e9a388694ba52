/*
 * Wraps a stream-binary reply tagged E1 that carries an MD5 sum under DFA304, together with the
 * packet bytes. isApplied needs both the E1 tag and a DFA304 entry, because Tags also gives E1 to
 * TAG_E1_RESET_DEVICE.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.tlv.BerTlv;

public class StreamBinaryDataResponseMessage {
    
    public final byte[] raw;
    public final byte[] md5sum;
    
    public StreamBinaryDataResponseMessage(BerTlv aTlv, byte[] aRaw) {
        md5sum = aTlv.find(Tags._DFA304_MD5SUM).getBytesValue();
        raw = aRaw;
    }
    
    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags._E1_STREAM_BINARY_DATA_RESPONSE)
                && aTlv.find(Tags._DFA304_MD5SUM) != null;
    }

    @Override
    public String toString() {
        return "StreamBinaryDataResponseMessage{" +
                "md5sum=" + HexUtil.formatHex(md5sum, 0, md5sum.length) + 
        '}';
    }
}
