/*
 * Turns the reader's online request into a contact chip card for the presenter. The masked track 2
 * equivalent data supplies the printable card details, and the whole raw message goes along as the
 * card's encrypted data. If the presenter returns a continuation, a stage listener bound to the
 * context is added to it and the result is stored on the context for the later advice.
 * GOING_ONLINE is then shown, and the sale runs on a new thread, so handle returns without waiting
 * for it. Any failure in these steps reaches the presenter as a track parse error.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.card.impl.CardDecodeServiceImpl;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardErrorType;
import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessage;
import com.ixrenor.android.sdk.reader.miura.processing.MiuraProcessingStageListener;
import com.ixrenor.android.sdk.reader.miura.tlv.OnlineTransactionRequestMessage;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;

import org.slf4j.Logger;

/**
 * The chip card asks to go online: the card goes to the presenter, and the sale it answers with is
 * processed on its own thread. The issuer's answer comes back through MiuraProcessingStageListener.
 */
public class OnlineTransactionListener implements IEventListener<OnlineTransactionRequestMessage> {

    private static final Logger LOG = LoggerUtil.create(OnlineTransactionListener.class);

    private final IProcessingService    processingService;
    /**
     * Used only to read the masked track into card fields.
     */
    private final CardDecodeServiceImpl cardDecodeService = new CardDecodeServiceImpl();

    public OnlineTransactionListener(IProcessingService aProcessingService) {
        processingService = aProcessingService;
    }

    @Override
    public OnlineTransactionRequestMessage accept(BerTlv aTlv, EventContext aContext, byte[] aRaw) {
        return OnlineTransactionRequestMessage.isApplied(aTlv) ? new OnlineTransactionRequestMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, OnlineTransactionRequestMessage aEvent) {
        try {
            // The track 2 equivalent data is the masked track text, as in the swipe's card status.
            BankCard maskedCard = cardDecodeService.decodeTrack2(aContext.cardReaderInfo, new String(aEvent.track2EquivalentData), aEvent.isPinEntered());
            // Only expiry, name and PAN digits come from the decoded track. The PIN flag comes
            // from the message, and fallback mode comes from the context.
            final BankCard card = new BankCard.Builder()
                    .cardType(BankCard.CardType.EMV_CONTACT)
                    .pinEntered(aEvent.isPinEntered())
                    .encryptedData(HexUtil.formatHexRaw(aEvent.raw))
                    .expiryMonth(maskedCard.expiryMonth)
                    .expiryYear2(maskedCard.expiryYear2)
                    .name(maskedCard.name)
                    .panFirstDigits(maskedCard.panFirstDigits)
                    .panLastDigits(maskedCard.panLastDigits)
                    .cardReader(aContext.cardReaderInfo)
                    .isFallbackMode(aContext.isFallbackMode())
                    .build();
            // A null answer ends the handling here: no message is shown and no processing starts.
            ProcessingContinuation decision = aContext.presenter.onCard(card);
            if (decision == null) return;
            // The continuation returned by addListener, not decision, is the one stored and passed
            // on.
            final ProcessingContinuation modifiedDecision = decision.addListener(new MiuraProcessingStageListener(aContext));
            // Stored before processing starts, so that a later startAdvice on approval or decline
            // gets the continuation carrying the stage listener.
            aContext.setLastProcessingContinuation(modifiedDecision);
            aContext.displayMessage(CommandSource.ONLINE_TRANSACTION_LISTENER, MiuraMessage.GOING_ONLINE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processingService.startProcessing(card, modifiedDecision);
                }
            }).start();
        } catch (Exception e) {
            LOG.error("Can't go online", e);
            // Every exception, including one thrown by the presenter's onCard, is reported as
            // PARSE_TRACK_ERROR with its cause.
            aContext.presenter.onCardError(CardError.of(CardErrorType.PARSE_TRACK_ERROR, e));
        }
    }
}
