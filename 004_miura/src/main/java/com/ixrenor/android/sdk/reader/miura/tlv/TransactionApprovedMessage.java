/*
 * Pairs an E3 approved-transaction template with its packet bytes; callers check isApplied before
 * constructing it.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.tlv.BerTlv;

public class TransactionApprovedMessage {

    public final BerTlv tlv;
    public final byte[] raw;

    public TransactionApprovedMessage(BerTlv aTlv, byte[] aPacket) {
        raw = aPacket;
        tlv = aTlv;
    }

    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags.TRANSACTION_APPROVED);
    }
}
