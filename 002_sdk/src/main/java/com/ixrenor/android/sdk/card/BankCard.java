/*
 * Holds the result of reading one bank card: how it was read (kind, PIN and signature flags,
 * fallback mode, reader), the brand name, the two-character expiry year and month, the card data,
 * the first and last PAN digits, the holder name and a key serial number. Values are gathered
 * through the nested Builder, whose build passes itself to the private constructor, which copies
 * each setting into a final field. Fields never set stay null or false. The getters only return
 * fields under other names, and toString masks the card data.
 */
package com.ixrenor.android.sdk.card;

import com.ixrenor.android.sdk.reader.CardReaderInfo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Being Serializable, writing a BankCard also writes its cardReader object, so that object has to
 * be serializable when this one is written.
 */
public class BankCard implements Serializable {

    /**
     * Kind of read: decodeTrack2 with a PIN flag sets EMV_CONTACT, while the other decoders in
     * CardDecodeServiceImpl leave it null.
     */
    public static enum CardType {
        MAG_STRIPE,
        EMV_CONTACT,
        EMV_CONTACTLESS;
    }

    public final CardType cardType;
    public final boolean pinEntered;
    public final boolean needSignature;
    public final CardReaderInfo cardReader;
    public final boolean isFallbackMode;
    public final String name;
    /**
     * Two characters taken from the start of the expiry token of a track, the "YY" of a token
     * beginning "YYMM".
     */
    public final String expiryYear2;
    public final String expiryMonth;
    /**
     * The decoders in CardDecodeServiceImpl store the card number here as read from the track,
     * which is why toString prints only "***" for it.
     */
    public final String encryptedData;
    /**
     * Set by most decoders through BankCardUtil.getFirst6, so it holds the whole number when that
     * is shorter than six characters.
     */
    public final String panFirstDigits;
    public final String panLastDigits;
    public final String cardHolderName;
    public final byte[] ksn;


    /**
     * Mutable collector: each setter overwrites one value and returns this for chaining, and build
     * can be called more than once, each call making a new BankCard from the values held at that
     * moment.
     */
    public static class Builder {
        private CardType theCardType;
        private boolean thePinEntered;
        private boolean theNeedSignature;
        private CardReaderInfo theCardReader;
        private boolean theIsFallbackMode;
        private String theName;
        private String theExpiryYear2;
        private String theExpiryMonth;
        private String theEncryptedData;
        private String thePanFirstDigits;
        private String thePanLastDigits;
        private String theCardHolderName;
        private byte[] theKsn;

        public Builder cardType(CardType aCardType) {
            theCardType = aCardType;
            return this;
        }

        public Builder pinEntered(boolean aPinEntered) {
            thePinEntered = aPinEntered;
            return this;
        }

        public Builder needSignature(boolean val) {
            theNeedSignature = val;
            return this;
        }

        public Builder cardReader(CardReaderInfo aCardReader) {
            theCardReader = aCardReader;
            return this;
        }

        public Builder isFallbackMode(boolean aIsFallbackMode) {
            theIsFallbackMode = aIsFallbackMode;
            return this;
        }

        public Builder name(String aName) {
            theName = aName;
            return this;
        }

        public Builder expiryYear2(String aExpiryYear2) {
            theExpiryYear2 = aExpiryYear2;
            return this;
        }

        public Builder expiryMonth(String aExpiryMonth) {
            theExpiryMonth = aExpiryMonth;
            return this;
        }

        public Builder encryptedData(String aEncryptedData) {
            theEncryptedData = aEncryptedData;
            return this;
        }

        public Builder panFirstDigits(String aPanFirstDigits) {
            thePanFirstDigits = aPanFirstDigits;
            return this;
        }

        public Builder panLastDigits(String aPanLastDigits) {
            thePanLastDigits = aPanLastDigits;
            return this;
        }

        public Builder cardHolderName(String aCardHolderName) {
            theCardHolderName = aCardHolderName;
            return this;
        }

        public Builder ksn(byte[] aKsn) {
            theKsn = aKsn;
            return this;
        }

        public BankCard build() {
            return new BankCard(this);
        }

    }

    /**
     * Reachable only through Builder.build; it reads the builder's fields once, so setter calls
     * made on the same builder afterwards do not change this card.
     */
    private BankCard(Builder aBuilder) {
        cardType = aBuilder.theCardType;
        pinEntered = aBuilder.thePinEntered;
        needSignature = aBuilder.theNeedSignature;
        cardReader = aBuilder.theCardReader;
        isFallbackMode = aBuilder.theIsFallbackMode;
        name = aBuilder.theName;
        expiryYear2 = aBuilder.theExpiryYear2;
        expiryMonth = aBuilder.theExpiryMonth;
        encryptedData = aBuilder.theEncryptedData;
        panFirstDigits = aBuilder.thePanFirstDigits;
        panLastDigits = aBuilder.thePanLastDigits;
        cardHolderName = aBuilder.theCardHolderName;
        ksn = aBuilder.theKsn;
    }

    /**
     * Prints every field, with encryptedData, which may hold the full card number, as "***";
     * ksn is rendered element by element, and a null ksn prints as "null".
     */
    @Override
    public String toString() {
        return "BankCard{" +
                "cardType=" + cardType +
                ", pinEntered=" + pinEntered +
                ", needSignature=" + needSignature +
                ", cardReader=" + cardReader +
                ", isFallbackMode=" + isFallbackMode +
                ", name='" + name + '\'' +
                ", expiryYear2='" + expiryYear2 + '\'' +
                ", expiryMonth='" + expiryMonth + '\'' +
                ", encryptedData='" + (encryptedData == null ? null : "***") + '\'' +
                ", panFirstDigits='" + panFirstDigits + '\'' +
                ", panLastDigits='" + panLastDigits + '\'' +
                ", cardHolderName='" + cardHolderName + '\'' +
                ", ksn=" + Arrays.toString(ksn) +
            '}';
    }

    public String getMonth() {
        return expiryMonth;
    }

    public String getYear() {
        return expiryYear2;
    }

    /**
     * Returns the brand label the decoders get from BankCardUtil.getCardType, such as
     * "Mastercard", or "UNKNOWN" when no prefix matched.
     */
    public String getPaymentSystemName() {
        return name;
    }

    public String getEncryptedCardData() {
        return encryptedData;
    }

    public CardReaderInfo getCardReader() {
        return cardReader;
    }

    /**
     * Reports whether a PIN was entered; this is false unless the builder's pinEntered was set to
     * true.
     */
    public boolean getPinAvailable() {
        return pinEntered;
    }
}
