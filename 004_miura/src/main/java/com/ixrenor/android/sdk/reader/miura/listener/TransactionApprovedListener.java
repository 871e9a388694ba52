package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.reader.miura.tlv.TransactionApprovedMessage;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.tlv.BerTlv;

/**
 * The card approved the issuer's answer: the card's result goes to the gateway as an advice, on
 * its own thread, with the sale's continuation, so its stages reach the same listeners.
 */
public class TransactionApprovedListener implements IEventListener<TransactionApprovedMessage> {

    private final IProcessingService processingService;

    public TransactionApprovedListener(IProcessingService aProcessingService) {
        processingService = aProcessingService;
    }

    @Override
    public TransactionApprovedMessage accept(BerTlv aTlv, EventContext aContext, byte[] aRaw) {
        return TransactionApprovedMessage.isApplied(aTlv) ? new TransactionApprovedMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, TransactionApprovedMessage aEvent) {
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
