/*
 * When the card approves after the issuer's answer, the whole raw message is passed to
 * EventContext.startAdvice. That method sends it on its own thread with the last status response
 * and the sale's continuation.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.reader.miura.tlv.TransactionApprovedMessage;
import com.ixrenor.tlv.BerTlv;

/**
 * The card approved the issuer's answer: the card's result goes to the gateway as an advice.
 */
public class TransactionApprovedListener implements IEventListener<TransactionApprovedMessage> {

    /**
     * The service that startAdvice calls with the advice. handle itself makes no call to it.
     */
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
        aContext.startAdvice(processingService, aEvent.raw);
    }
}
