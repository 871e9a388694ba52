package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.reader.miura.tlv.TransactionDeclinedMessage;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.tlv.BerTlv;

/**
 * The card declined the issuer's answer: the card's result goes to the gateway as an advice, on
 * its own thread, with the sale's continuation, so its stages reach the same listeners.
 */
public class TransactionDeclinedListener implements IEventListener<TransactionDeclinedMessage> {

    private final IProcessingService processingService;

    public TransactionDeclinedListener(IProcessingService aProcessingService) {
        processingService = aProcessingService;
    }

    @Override
    public TransactionDeclinedMessage accept(BerTlv aTlv, EventContext aContext, byte[] aRaw) {
        return TransactionDeclinedMessage.isApplied(aTlv) ? new TransactionDeclinedMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, TransactionDeclinedMessage aEvent) {
        final CardEmvAdvice advice = new CardEmvAdvice(aContext.getLastStatusResponse(), HexUtil.formatHexRaw(aEvent.raw), aContext.cardReaderInfo);
        final ProcessingContinuation continuation = aContext.getLastProcessingContinuation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                processingService.startAdvice(advice, continuation);
            }
        }).start();
    }
}
