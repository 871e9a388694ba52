/*
 * Translates processing-stage events into reader prompts and reader commands. Each event first
 * goes to displayMessageForEvent, which picks a MiuraMessage for the shared EventContext to show.
 * onStageChanged then acts on two event types. An advice request records the response in the
 * context and queues a continue-transaction command built from the issuer response and the
 * authorisation response code. A result ends the flow with the response status. Every message and
 * command is tagged with this listener as its source.
 */
package com.ixrenor.android.sdk.reader.miura.processing;

import com.ixrenor.android.sdk.processing.IProcessingStageListener;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent;
import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.apdu.command.ContinueTransactionCommand;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessage;
import com.ixrenor.android.sdk.reader.miura.listener.EventContext;
import com.ixrenor.android.sdk.reader.miura.tlv.SlfBerTlvLogger;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlvLogger;
import com.ixrenor.tlv.BerTlvParser;
import com.ixrenor.tlv.BerTlvs;

import org.slf4j.Logger;

public class MiuraProcessingStageListener implements IProcessingStageListener {

    private static final Logger             LOG     = LoggerUtil.create(MiuraProcessingStageListener.class);
    private final EventContext              context;

    public MiuraProcessingStageListener(EventContext aContext) {
        context     = aContext;
    }

    /**
     * The prompt is shown before the switch, so every event type gets one. Types other than
     * ADVICE_REQUIRED and RESULT only produce that prompt.
     */
    @Override
    public void onStageChanged(ProcessingStageEvent aEvent) {
        displayMessageForEvent(aEvent);
        switch(aEvent.type) {
            case ADVICE_REQUIRED:
                // The status response is stored in the context before the continue command is
                // queued.
                context.setLastStatusResponse(aEvent.response);
                sendContinueTransactionToMiura(aEvent);
                break;
            case RESULT:
                context.finishAndDisplayResult(CommandSource.MIURA_PROCESSING_STAGE_LISTENER, aEvent.response.getStatus());
                break;
        }
    }

    private void displayMessageForEvent(ProcessingStageEvent aEvent) {
        // RESULT yields null, so its only step is the finish call in onStageChanged. Any type not
        // listed here falls to PROCESSING_ERROR.
        MiuraMessage message = switch (aEvent.type) { //NOSONAR
            case ADVICE_REQUIRED -> MiuraMessage.ADVICE_REQUIRED;
            case RESULT -> null;
            case SALE_SENDING -> MiuraMessage.SALE_SENDING;
            case SALE_RESPONSE_WAITING -> MiuraMessage.SALE_RESPONSE_WAITING;
            case ADVICE_SENDING -> MiuraMessage.ADVICE_SENDING;
            case ADVICE_RESPONSE_WAITING -> MiuraMessage.ADVICE_RESPONSE_WAITING;
            default -> MiuraMessage.PROCESSING_ERROR;
        };
        if (message != null) {
            context.displayMessage(CommandSource.MIURA_PROCESSING_STAGE_LISTENER, message);
        }
    }

    private void sendContinueTransactionToMiura(ProcessingStageEvent aEvent) {
        BerTlvs tlvs;
        // The issuer response arrives as a hex string. When it is present it is parsed into TLVs
        // and logged; when it is absent the command is built with null TLVs.
        String originIr = aEvent.response.getEmvIssuerResponse();
        if (originIr != null) {
            BerTlvParser parser = new BerTlvParser();
            tlvs = parser.parse(HexUtil.parseHex(originIr));
            LOG.debug("Original Issuer Response:");
            BerTlvLogger.log("...", tlvs, new SlfBerTlvLogger(LOG));
        } else {
            LOG.debug("No Issuer Response");
            tlvs = null;
        }
        ContinueTransactionCommand command = new ContinueTransactionCommand(tlvs, aEvent.response.getAuthResponseCode());
        // The built command's buffer is parsed back into TLVs only to log what will be sent; the
        // queued command is the one built above.
        BerTlvParser parser = new BerTlvParser();
        BerTlvs commandTlvs = parser.parse(command.tlvsBuffer);
        LOG.debug("Sending continue transaction:");
        BerTlvLogger.log("...", commandTlvs, new SlfBerTlvLogger(LOG));
        context.commands.add(CommandSource.MIURA_PROCESSING_STAGE_LISTENER, command);
    }
}
