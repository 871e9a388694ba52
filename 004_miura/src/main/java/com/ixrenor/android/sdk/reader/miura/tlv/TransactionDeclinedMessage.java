/*
 * Pairs an E5 declined-transaction template with its packet bytes; callers check isApplied before
 * constructing it.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.tlv.BerTlv;

public class TransactionDeclinedMessage {

    public final BerTlv tlv;
    public final byte[] raw;

    public TransactionDeclinedMessage(BerTlv aTlv, byte[] aRaw) {
        tlv = aTlv;
        raw = aRaw;
    }

    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags.TRANSACTION_DECLINED);
    }
}
