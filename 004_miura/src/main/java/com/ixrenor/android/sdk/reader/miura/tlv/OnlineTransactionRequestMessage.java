/*
 * Extracts track and cardholder verification data from an online-transaction request. Track 2
 * equivalent data comes from the full tag, or from the masked tag when the full one is absent.
 * Both fields are null when their tags are missing. isPinEntered compares the CVM result with one
 * fixed three-byte pattern.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;

import java.util.Arrays;

import org.slf4j.Logger;

public class OnlineTransactionRequestMessage {

    private static final Logger LOG = LoggerUtil.create(OnlineTransactionRequestMessage.class);

    public final BerTlv         tlv;
    public final byte[]         raw;
    public final byte[]         cvmResult;
    public final byte[]         track2EquivalentData;
    /**
     * isPinEntered requires an exact match of all three bytes of this pattern.
     */
    private final byte[]        PIN_ENTERED = HexUtil.parseHex("440302");

    public OnlineTransactionRequestMessage(BerTlv aTlv, byte[] aRaw) {
        tlv   = aTlv;
        raw = aRaw;
        BerTlv track2 = aTlv.find(Tags.TRACK_2_EQUIVALENT_DATA);
        if(track2 == null) {
            track2 = aTlv.find(Tags.MASKED_TRACK_2_EQUIVALENT_DATA);
        }
        track2EquivalentData    = track2 != null ? track2.getBytesValue() : null;

        BerTlv cvm              = aTlv.find(Tags.CVM_RESULT_LIST);
        cvmResult               = cvm != null ? cvm.getBytesValue() : null;
        if(cvmResult != null) {
            LOG.debug("cvm result: {}", HexUtil.formatHex(cvmResult, 0, cvmResult.length));
        }
    }

    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags.ONLINE_TRANSACTION_REQUIRED);
    }

    public boolean isPinEntered() {
        // A CVM result of any other length or content, or none at all, returns false.
        return cvmResult != null && Arrays.equals(PIN_ENTERED, cvmResult);
    }
}
