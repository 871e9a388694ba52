/*
 * Turns magnetic-stripe track text into BankCard objects. Each public method splits the track with
 * a StringTokenizer, takes the card number from the first token and the expiry from a later token,
 * looks up the brand with BankCardUtil.getCardType, and fills a BankCard.Builder. The helpers next
 * and substring turn a missing token or a too-short expiry token into CardParseException. The
 * track 1 methods differ from the track 2 ones in their delimiters and in dropping two leading
 * characters from the number.
 */
package com.ixrenor.android.sdk.card.impl;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.card.BankCardUtil;
import com.ixrenor.android.sdk.card.CardParseException;
import com.ixrenor.android.sdk.card.CardValidationException;
import com.ixrenor.android.sdk.card.ICardDecodeService;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.util.StringTokenizer;

import org.slf4j.Logger;

public class CardDecodeServiceImpl implements ICardDecodeService {

    private static final Logger LOG = LoggerUtil.create(CardDecodeServiceImpl.class);

    @Override
    public BankCard decodeTrack1(CardReaderInfo aInfo, String track) throws CardParseException, CardValidationException {
        LOG.debug("Parsing track 1");

        // ';', '=' and '^' all split here, and the first two characters of the first token are
        // dropped before it is used as the card number.
        StringTokenizer st = new StringTokenizer(track, ";=^");
        String cardNumber = next("Трэк не найден", st).substring(2);
        // cardholder name, skipped
        next("Считан не весь трэк", st).trim();
        String other = next("Считан не весь трэк", st);
        // Expiry is YYMM at the start of the token: characters 0-1 are the year and 2-3 the month,
        // so a token of fewer than four characters throws.
        String year = substring(other, 0, 2, "year");
        String month = substring(other, 2, 4, "year");
        String cardType =  BankCardUtil.getCardType(cardNumber);

        // This sets no cardType or holder name, and it cuts the PAN with substring directly, so a
        // number shorter than six characters throws StringIndexOutOfBoundsException rather than
        // CardParseException.
        return new BankCard.Builder()
            .cardReader(aInfo)
            .encryptedData(cardNumber)
            .expiryYear2(year)
            .expiryMonth(month)
            .name(cardType)
            .panLastDigits(cardNumber.substring(cardNumber.length() - 4, cardNumber.length()))
            .panFirstDigits(cardNumber.substring(0, 6))
            .build();
    }

    @Override
    public BankCard decodeTrack2(CardReaderInfo aInfo, String aTrack2Text) throws CardValidationException, CardParseException {
        // Defaults to no PIN entered.
        return decodeTrack2(aInfo, aTrack2Text, false);
    }

    @Override
    public BankCard decodeTrack2(CardReaderInfo aInfo, String aTrack2Text, boolean aPinEntered) throws CardParseException, CardValidationException {
        // A leading ';' counts as a delimiter and is skipped, so the first token is the card
        // number and the token after '=' starts with YYMM.
        StringTokenizer st = new StringTokenizer(aTrack2Text, ";=");
        String cardNumber = next("Трэк не найден", st);
        String other = next("Считан не весь трэк", st);
        String year = substring(other, 0, 2, "year");
        String month = substring(other, 2, 4, "year");
        String cardType =  BankCardUtil.getCardType(cardNumber);

        // Only this decoder sets cardType, always to EMV_CONTACT, and it records the caller's PIN
        // flag.
        return new BankCard.Builder()
            .cardReader(aInfo)
            .encryptedData(cardNumber)
            .expiryYear2(year)
            .expiryMonth(month)
            .name(cardType)
            .pinEntered(aPinEntered)
            .cardType(BankCard.CardType.EMV_CONTACT)
            .panFirstDigits(BankCardUtil.getFirst6(cardNumber))
            .panLastDigits(BankCardUtil.getLast4(cardNumber))
            .build();
    }

    @Override
    public BankCard parseTrack1(CardReaderInfo aInfo, String track1) throws CardParseException, CardValidationException {
        // Splitting only on '^' keeps the name token whole, spaces included; it is then trimmed
        // and stored as cardHolderName.
        StringTokenizer st = new StringTokenizer(track1, "^");
        String cardNumber = next("Трэк не найден", st).substring(2);
        String cardPrintedName = next("Считан не весь трэк", st).trim();
        String other = next("Считан не весь трэк", st);
        String year = substring(other, 0, 2, "year");
        String month = substring(other, 2, 4, "year");
        String cardType =  BankCardUtil.getCardType(cardNumber);

        return new BankCard.Builder()
            .cardReader(aInfo)
            .encryptedData(cardNumber)
            .expiryYear2(year)
            .expiryMonth(month)
            .name(cardType)
            .cardHolderName(cardPrintedName)
            .panFirstDigits(BankCardUtil.getFirst6(cardNumber))
            .panLastDigits(BankCardUtil.getLast4(cardNumber))
            .build();
    }

    @Override
    public BankCard parseTrack2(CardReaderInfo aInfo, String aTrack2Text) throws CardParseException, CardValidationException {
        // Parses the same way as decodeTrack2, but cardType stays null and pinEntered stays false.
        StringTokenizer st = new StringTokenizer(aTrack2Text, ";=");
        String cardNumber = next("Трэк не найден", st);
        String other = next("Считан не весь трэк", st);
        String year = substring(other, 0, 2, "year");
        String month = substring(other, 2, 4, "year");
        String cardType =  BankCardUtil.getCardType(cardNumber);

        return new BankCard.Builder()
                .cardReader(aInfo)
                .encryptedData(cardNumber)
                .expiryYear2(year)
                .expiryMonth(month)
                .name(cardType)
                .panFirstDigits(BankCardUtil.getFirst6(cardNumber))
                .panLastDigits(BankCardUtil.getLast4(cardNumber))
                .build();
    }

    /**
     * Returns characters aFromPosition up to but excluding aToPosition. Only the end is checked,
     * so callers must pass a start no greater than it.
     */
    private String substring(String aOther, int aFromPosition, int aToPosition, String aName) throws CardParseException {
        if(aOther.length() < aToPosition) {
            throw new CardParseException("can't extract "+aName+". String too small");
        }

        return aOther.substring(aFromPosition, aToPosition);
    }

    /**
     * Turns running out of tokens into CardParseException carrying aTokenName as its message, so a
     * truncated track never yields a partial card.
     */
    private String next(String aTokenName, StringTokenizer aTokenizer) throws CardParseException {
        if(aTokenizer.hasMoreTokens()) {
            return aTokenizer.nextToken();
        }

        throw new CardParseException(aTokenName);
    }

}
