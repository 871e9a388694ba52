package com.ixrenor.android.sdk.processing;

import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.paynet.processing.response.StatusResponse;

/**
 * The card's answer to the issuer response of an order, to be sent back to the gateway.
 */
public class CardEmvAdvice {

    private final StatusResponse processingStatus;
    private final String         encryptedData;
    private final CardReaderInfo cardReader;

    /**
     * @param aProcessingStatus the status that asked for the advice (ADVICE_REQUIRED); gives the order ids
     * @param aEncryptedData    the reader's result message as hex
     */
    public CardEmvAdvice(StatusResponse aProcessingStatus, String aEncryptedData, CardReaderInfo aCardReader) {
        processingStatus = aProcessingStatus;
        encryptedData = aEncryptedData;
        cardReader = aCardReader;
    }

    public StatusResponse getProcessingStatus() {
        return processingStatus;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public CardReaderInfo getCardReader() {
        return cardReader;
    }
}
