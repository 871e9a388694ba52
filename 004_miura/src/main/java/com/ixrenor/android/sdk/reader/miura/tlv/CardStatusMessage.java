/*
 * Decodes the card status response from the reader's TLV tree into flags and track strings. The
 * constructor requires the card status tag and reads presence, EMV and swipe flags from bits of
 * its first two value bytes. It copies any track data found elsewhere in the tree as text, and
 * absent tracks stay null. isApplied tells callers whether a TLV can be passed to the constructor.
 * createMessage exports the flags, but not the track data, to the SDK-level message.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.android.sdk.message.MiuraCardStatusMessage;
import com.ixrenor.android.sdk.util.BitOperations;
import com.ixrenor.tlv.BerTag;
import com.ixrenor.tlv.BerTlv;

public class CardStatusMessage {

    public final boolean        isCardPresent;
    public final boolean        isEmvCompatable;
    public final boolean        isMsrDataAvailable;
    public final boolean        isTrack1Available;
    public final boolean        isTrack2Available;
    public final boolean        isTrack3Available;
    public final String         track1;
    public final String         track2;
    public final String         track3;
    public final String         maskedTrack2;
    public final BerTlv         tlv;
    public final byte[]         raw;

    public CardStatusMessage(BerTlv aTlv, byte[] aRaw) {
        tlv = aTlv;
        raw = aRaw;
        // Without the status tag the object cannot be built, so callers check isApplied first; the
        // exception covers a caller that does not.
        BerTlv cardStatusList = aTlv.find(Tags.T48_CARD_STATUS_RESPONSE);
        if(cardStatusList == null) {
            throw new IllegalArgumentException("card status tag not found");
        }
        // Byte 0 carries the card flags: bit 0 is present and bit 1 is EMV compatible. Byte 1
        // carries the swipe flags: bit 0 is data available and bits 1 to 3 are tracks 1 to 3.
        byte[] cardStatusValues = cardStatusList.getBytesValue();
        isCardPresent       = BitOperations.isSet(cardStatusValues[0], 0);
        isEmvCompatable     = BitOperations.isSet(cardStatusValues[0], 1);
        isMsrDataAvailable  = BitOperations.isSet(cardStatusValues[1], 0);
        isTrack1Available   = BitOperations.isSet(cardStatusValues[1], 1);
        isTrack2Available   = BitOperations.isSet(cardStatusValues[1], 2);
        isTrack3Available   = BitOperations.isSet(cardStatusValues[1], 3);


        track1              = getString(aTlv, Tags.TRACK_1);
        track2              = getString(aTlv, Tags.TRACK_2);
        track3              = getString(aTlv, Tags.TRACK_3);
        maskedTrack2        = getString(aTlv, Tags.MASKED_TRACK_2);
    }

    /**
     * Bytes become text with the platform default charset. A missing tag yields null rather than
     * an empty string.
     */
    private String getString(BerTlv aTlv, BerTag aTag) {
        BerTlv track = aTlv.find(aTag);
        if(track != null) {
            return new String(track.getBytesValue());
        } else {
            return null;
        }
    }


    /**
     * Checks only for the status tag anywhere in the tree, the one field the constructor cannot do
     * without.
     */
    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.find(Tags.T48_CARD_STATUS_RESPONSE) != null;
    }

    @Override
    public String toString() {
        return "CardStatusMessage{" +
                "isCardPresent="        + isCardPresent +
                ", isEmvCompatable="    + isEmvCompatable +
                ", isMsrDataAvailable=" + isMsrDataAvailable +
                ", isTrack1Available="  + isTrack1Available +
                ", isTrack2Available="  + isTrack2Available +
                ", isTrack3Available="  + isTrack3Available +
                ", track1='"            + track1 + '\'' +
                ", track2='"            + track2 + '\'' +
                ", track3='"            + track3 + '\'' +
                ", maskedTrack2='"      + maskedTrack2 + '\'' +
                '}';
    }

    /**
     * Track strings and raw bytes are not carried over; only the six flags are.
     */
    public MiuraCardStatusMessage createMessage() {
        return new MiuraCardStatusMessage.Builder()
                .isCardPresent(isCardPresent)
                .isEmvCompatable(isEmvCompatable)
                .isMsrDataAvailable(isMsrDataAvailable)
                .isTrack1Available(isTrack1Available)
                .isTrack2Available(isTrack2Available)
                .isTrack3Available(isTrack3Available)
                .build();
    }
}
