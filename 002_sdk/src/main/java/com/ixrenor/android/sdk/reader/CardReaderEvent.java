/*
 * Immutable pairing of a reader state with an untyped message, built through the nested Builder.
 * The one-argument of leaves the message null, and the two-argument form sets both. Because the
 * message is an Object, a consumer has to cast it to whatever type the sender put there.
 */
package com.ixrenor.android.sdk.reader;

public class CardReaderEvent {
    private final CardReaderState state;
    private final Object          message;

    private CardReaderEvent(Builder aBuilder) {
        state = aBuilder.theState;
        message = aBuilder.theMessage;
    }

    public CardReaderState getState() {
        return state;
    }

    public Object getMessage() {
        return message;
    }

    public static CardReaderEvent of(CardReaderState aState) {
        return new Builder().state(aState).build();
    }

    @Override
    public String toString() {
        // The message is printed through its own toString, or as null when absent.
        return "CardReaderEvent{" +
                "state=" + state +
                ", message=" + message +
                '}';
    }

    public static CardReaderEvent of(CardReaderState aState, Object aMessage) {
        return new Builder().state(aState).message(aMessage).build();
    }

    public static class Builder {

        private CardReaderState theState;
        private Object          theMessage;
        
        public Builder state(CardReaderState aState) {
            theState = aState;
            return this;
        }

        public Builder message(Object aMessage) {
            theMessage = aMessage;
            return this;
        }

        /**
         * Each call makes a new event from the builder's current values, so one builder can
         * produce several events.
         */
        public CardReaderEvent build() {
            return new CardReaderEvent(this);
        }
    }
}
