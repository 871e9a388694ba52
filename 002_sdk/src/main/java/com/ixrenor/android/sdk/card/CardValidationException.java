package com.ixrenor.android.sdk.card;

/**
 * Card data was read but is not acceptable.
 */
public class CardValidationException extends Exception {

    public CardValidationException(String aMessage) {
        super(aMessage);
    }
}
