/*
 * Callback contract that a reader uses to report back: state events, a read card, card errors,
 * unsupported readers, raw audio samples and its serial number. onCard and onConfiguration return
 * continuation objects to the reader.
 */
package com.ixrenor.android.sdk.reader;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;

public interface ICardReaderPresenter {

    void cardReaderStateChanged(CardReaderEvent aReaderEvent);

    ProcessingContinuation onCard(BankCard aCard);

    void onCardError(CardError aCardError);

    void onReaderNotSupported(CardReaderProblem aReaderProblem);

    void onAudioData(short[] aData, int aLength);

    void onReaderSerialNumber(String aSerialNumber);

    ConfigurationContinuation onConfiguration();
}
