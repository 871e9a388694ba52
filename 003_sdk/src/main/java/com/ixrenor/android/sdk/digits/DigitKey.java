package com.ixrenor.android.sdk.digits;

/**
 * Keys of an on-screen digit pad. DELETE has no character and removes the last one entered.
 */
public enum DigitKey {
    ZERO('0'),
    ONE('1'),
    TWO('2'),
    THREE('3'),
    FOUR('4'),
    FIVE('5'),
    SIX('6'),
    SEVEN('7'),
    EIGHT('8'),
    NINE('9'),
    DELETE(null);

    private final Character theCharacter;

    DigitKey(Character aCharacter) {
        theCharacter = aCharacter;
    }

    public Character getCharacter() {
        return theCharacter;
    }
}
