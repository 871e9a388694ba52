/*
 * Connection and activity states of a card reader, as reported to the presenter.
 */
package com.ixrenor.android.sdk.reader;

/**
 * Reader states reported to ICardReaderPresenter.cardReaderStateChanged.
 */
public enum CardReaderState {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    MIURA_CARD_STATUS,
    MIURA_DEVICE_STATUS_CHANGE,
    CONFIGURING_READER,
    DOWNLOADING_FILE
}
