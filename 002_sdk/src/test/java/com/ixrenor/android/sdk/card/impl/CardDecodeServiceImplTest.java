/*
 * Runs CardDecodeServiceImpl on sample track 1 and track 2 text with the TEST reader info. Full
 * tracks must fill the number, expiry, holder and brand fields of BankCard. toString must not show
 * the full number. Truncated tracks must throw CardParseException.
 */
package com.ixrenor.android.sdk.card.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.card.BankCardUtil;
import com.ixrenor.android.sdk.card.CardParseException;
import com.ixrenor.android.sdk.reader.CardReaderInfo;

import org.junit.Test;

public class CardDecodeServiceImplTest {

    private final CardDecodeServiceImpl service = new CardDecodeServiceImpl();

    @Test
    public void swipeDecodesIntoBankCard() throws Exception {
        // Here track 2 is ';', the number, '=' and then YYMM: "2512" gives expiryYear2 "25" and
        // expiryMonth "12".
        BankCard card = service.decodeTrack2(CardReaderInfo.TEST, ";5500000000000004=2512101000000?", true);
        assertEquals("5500000000000004", card.encryptedData);
        assertEquals("25", card.expiryYear2);
        assertEquals("12", card.expiryMonth);
        assertEquals(BankCardUtil.MASTERCARD, card.name);
        // The first six and the last four digits of the number are kept apart from the full value.
        assertEquals("550000", card.panFirstDigits);
        assertEquals("0004", card.panLastDigits);
        assertEquals(BankCard.CardType.EMV_CONTACT, card.cardType);
        assertEquals(true, card.pinEntered);

        BankCard track1 = service.parseTrack1(CardReaderInfo.TEST, "%B4111111111111111^DOE/JOHN  ^2601101?");
        assertEquals("4111111111111111", track1.encryptedData);
        // The padding spaces after the name in the track are trimmed.
        assertEquals("DOE/JOHN", track1.cardHolderName);
        assertEquals("26", track1.expiryYear2);
        assertEquals("01", track1.expiryMonth);
    }

    @Test
    public void printedCardShowsNoFullCardNumber() throws Exception {
        BankCard card = service.decodeTrack1(CardReaderInfo.TEST, "%B4111111111111111^DOE/JOHN  ^2601101?");
        assertFalse(card.toString(), card.toString().contains("4111111111111111"));
    }

    @Test
    public void incompleteTracksFailToParse() throws Exception {
        // The first track has no '=' and no expiry at all; the second has only three digits after
        // it, too few for YYMM.
        String[] tracks = {";5500000000000004", ";5500000000000004=251"};
        for (String track : tracks) {
            try {
                service.decodeTrack2(CardReaderInfo.TEST, track);
                fail("parsed " + track);
            } catch (CardParseException expected) {
            }
        }
        try {
            service.decodeTrack1(CardReaderInfo.TEST, "%B4111111111111111^DOE/JOHN");
            fail("parsed a track 1 without expiry");
        } catch (CardParseException expected) {
        }
    }
}
