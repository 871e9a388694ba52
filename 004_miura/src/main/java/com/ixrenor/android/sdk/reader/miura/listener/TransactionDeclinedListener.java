/*
 * When the card declines after the issuer's answer, its whole raw message is passed to
 * EventContext.startAdvice. This is the same path as an approval, so the gateway receives the
 * card's final result either way.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.reader.miura.tlv.TransactionDeclinedMessage;
import com.ixrenor.tlv.BerTlv;

/**
 * The card declined the issuer's answer: the card's result goes to the gateway as an advice.
 */
public class TransactionDeclinedListener implements IEventListener<TransactionDeclinedMessage> {

    /**
     * Handed to startAdvice, which calls it on a new thread. This listener does nothing else with
     * it.
     */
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
        aContext.startAdvice(processingService, aEvent.raw);
    }
}
