/*
 * Declares how track text read by a given reader becomes a BankCard. Track 1 and track 2 each have
 * a decode and a parse form. Failures are split between CardParseException and
 * CardValidationException.
 */
package com.ixrenor.android.sdk.card;

import com.ixrenor.android.sdk.reader.CardReaderInfo;

/**
 * Turns magnetic-stripe track text into a BankCard.
 */
public interface ICardDecodeService {

    BankCard decodeTrack1(CardReaderInfo aInfo, String aTrack1) throws CardParseException, CardValidationException;

    BankCard decodeTrack2(CardReaderInfo aInfo, String aTrack2Text) throws CardParseException, CardValidationException;

    /**
     * aPinEntered is carried into the card's pinEntered field, as the tests show for a swiped
     * track 2.
     */
    BankCard decodeTrack2(CardReaderInfo aInfo, String aTrack2Text, boolean aPinEntered) throws CardParseException, CardValidationException;

    BankCard parseTrack1(CardReaderInfo aInfo, String aTrack1) throws CardParseException, CardValidationException;

    BankCard parseTrack2(CardReaderInfo aInfo, String aTrack2Text) throws CardParseException, CardValidationException;
}
