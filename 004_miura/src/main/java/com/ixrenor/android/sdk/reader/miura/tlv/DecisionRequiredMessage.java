/*
 * Wraps a decision-required TLV and its raw packet without decoding anything; isApplied matches
 * when the root tag is E2.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.tlv.BerTlv;

public class DecisionRequiredMessage {

    public final BerTlv tlv;
    public final byte[] raw;

    public DecisionRequiredMessage(BerTlv aTlv, byte[] aPacket) {
        raw = aPacket;
        tlv = aTlv;
    }

    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags._E2_DECISION_REQUIRED);
    }
}
