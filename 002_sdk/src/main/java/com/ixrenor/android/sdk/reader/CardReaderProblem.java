package com.ixrenor.android.sdk.reader;

/**
 * Why a reader can't be used, reported to ICardReaderPresenter.onReaderNotSupported.
 */
public enum CardReaderProblem {
    BLUETOOTH_ADAPTER_NOT_FOUND,
    BLUETOOTH_DISABLED,
    BLUETOOTH_READER_NOT_PAIRED,
    BLUETOOTH_PAIRING_REQUEST,
    BLUETOOTH_NO_PERMISSIONS
}
