/*
 * Immutable error value holding a type, an optional source exception and an optional message. The
 * three static of factories each go through the Builder and set the type plus at most one of the
 * other two fields, so the one not given stays null. Only the Builder can set all three at once.
 * The private constructor copies the builder's fields once, so changing the builder later never
 * alters an error already built.
 */
package com.ixrenor.android.sdk.reader;

public class CardError {
    private final CardErrorType type;
    private final Exception sourceException;
    private final String errorMessage;

    /**
     * Here both sourceException and errorMessage stay null.
     */
    public static CardError of(CardErrorType aType) {
        return new Builder().type(aType).build();
    }

    public static CardError of(CardErrorType aType, Exception aException) {
        return new Builder().type(aType).sourceException(aException).build();
    }

    public static CardError of(CardErrorType aType, String aMessage) {
        return new Builder().type(aType).errorMessage(aMessage).build();
    }

    public CardErrorType getType() {
        return type;
    }

    public Exception getSourceException() {
        return sourceException;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and the message is wrapped in single quotes, e.g.
        // errorMessage='null' when no message was given.
        return "CardError{" +
                "type=" + type +
                ", sourceException=" + sourceException +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    private CardError(Builder aBuilder) {
        type = aBuilder.theType;
        sourceException = aBuilder.theSourceException;
        errorMessage = aBuilder.theErrorMessage;
    }

    public static class Builder {
        private CardErrorType  theType;
        private Exception      theSourceException;
        private String         theErrorMessage;

        public Builder type(CardErrorType aType) {
            theType = aType;
            return this;
        }

        public Builder sourceException(Exception aSourceException) {
            theSourceException = aSourceException;
            return this;
        }

        public Builder errorMessage(String aErrorMessage) {
            theErrorMessage = aErrorMessage;
            return this;
        }

        public CardError build() {
            return new CardError(this);
        }
    }
}
