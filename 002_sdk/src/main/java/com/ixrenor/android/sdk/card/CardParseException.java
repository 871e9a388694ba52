package com.ixrenor.android.sdk.card;

/**
 * Card track data could not be split into its fields.
 */
public class CardParseException extends Exception {

    public CardParseException(String aMessage) {
        super(aMessage);
    }
}
