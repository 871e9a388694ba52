/*
 * Turns a card-status message from the reader into the next step of a payment. accept picks out
 * card-status TLVs. handle publishes the status to the presenter, then takes one of four paths: it
 * queues a chip transaction for the amount and currency given at construction, warns in fallback
 * mode, hands a swiped card to processing, or asks for the card to be inserted. For a swiped card
 * it builds a BankCard from the masked track 2, asks the presenter whether to continue, stores the
 * continuation on the EventContext and runs the processing service on its own thread.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.card.CardParseException;
import com.ixrenor.android.sdk.card.CardValidationException;
import com.ixrenor.android.sdk.card.impl.CardDecodeServiceImpl;
import com.ixrenor.android.sdk.message.MiuraDeviceInfoMessage;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardErrorType;
import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderState;
import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.apdu.command.StartTransactionCommand;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessage;
import com.ixrenor.android.sdk.reader.miura.processing.MiuraProcessingStageListener;
import com.ixrenor.android.sdk.reader.miura.tlv.CardStatusMessage;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;

import java.math.BigDecimal;

import org.slf4j.Logger;

public class CardStatusListener implements IEventListener<CardStatusMessage> {

	private static final Logger              LOG = LoggerUtil.create(CardStatusListener.class);
	private final BigDecimal                 amount;
	private final String                     currency;
	private final EventContext              context;
	private final IProcessingService         processingService;

	public CardStatusListener(EventContext aContext, IProcessingService aProcessingService, BigDecimal aAmount, String aCurrency) {
		this.context = aContext;
		this.amount = aAmount;
		this.currency = aCurrency;
		this.processingService = aProcessingService;
	}

	@Override
	public CardStatusMessage accept(BerTlv aTlv, EventContext context,
			byte[] aRaw) {
		// Returning null tells the caller this listener does not handle the TLV; isApplied decides
		// which messages match.
		return CardStatusMessage.isApplied(aTlv) ? new CardStatusMessage(aTlv, aRaw) : null;
	}

	@Override
	public void handle(EventContext aContext, CardStatusMessage aCardStatusMessage) {
		LOG.debug("Card status: {}", aCardStatusMessage);
		aContext.presenter.cardReaderStateChanged(CardReaderEvent.of(CardReaderState.MIURA_CARD_STATUS,
				aCardStatusMessage.createMessage()));
		// A chip-capable card takes precedence over track data: the method returns here, so no
		// swipe is processed even if track 2 is also present. In fallback mode only the warning is
		// shown and no transaction command is queued.
		if (aCardStatusMessage.isEmvCompatable) {
			if(aContext.isFallbackMode()) {
				aContext.displayMessage(CommandSource.CARD_STATUS_LISTENER, MiuraMessage.FALLBACK_MODE_WARN);
			} else {
				aContext.displayMessage(CommandSource.CARD_STATUS_LISTENER, MiuraMessage.STARTING);
				aContext.commands.add(CommandSource.CARD_STATUS_LISTENER, new StartTransactionCommand(amount, currency));
			}
			return;
		}
		// A present non-chip card in fallback mode only gets the warning, and its track data is
		// not read.
		if(aCardStatusMessage.isCardPresent && aContext.isFallbackMode()) {
			aContext.displayMessage(CommandSource.CARD_STATUS_LISTENER, MiuraMessage.FALLBACK_MODE_WARN);
			return;
		}
		if (aCardStatusMessage.isTrack2Available) {
			try {
				processMsr(aContext, aCardStatusMessage);
			}catch(Exception e) {
				LOG.error("can't finishAndDisplayResult action", e);
				aContext.presenter.onCardError(CardError.of(CardErrorType.PARSE_TRACK_ERROR, e));
			}
		} else {
			if(isSupportContactless(aContext.deviceInfo)) {

			}
			if(aContext.isFallbackMode()) {
				LOG.warn("Fallback mode, skipping message INSERT_CARD");
			} else {
				aContext.displayMessage(CommandSource.CARD_STATUS_LISTENER, MiuraMessage.INSERT_CARD);
			}
		}
	}

	/**
	 * Decides contactless support from the device id prefix alone. An id starting with "10" or
	 * "17" gives true, and a null device info or null id logs an error and gives false.
	 */
	private boolean isSupportContactless(MiuraDeviceInfoMessage aDevice) {
		if(aDevice == null) {
			LOG.error("Contactless: Device info is null");
			return false;
		}
		String serial = aDevice.deviceId;
		if(serial == null) {
			LOG.error("Contactless: Serial is null");
			return false;
		}
		boolean supported = serial.startsWith("10") || serial.startsWith("17");
		LOG.debug("Contactless: supported: {}", supported);
		return supported;
	}

	private void processMsr(EventContext aContext, CardStatusMessage aCardStatusMessage) throws CardValidationException, CardParseException {
		final BankCard card = createMsrCard(aCardStatusMessage, aContext.cardReaderInfo);
		final ProcessingContinuation decision = aContext.presenter.onCard(card);
		// A null continuation from the presenter ends handling: nothing is stored, shown or
		// processed.
		if (decision == null) return;
		final ProcessingContinuation modifiedDecision = decision.addListener(new MiuraProcessingStageListener(aContext));

		aContext.setLastProcessingContinuation(modifiedDecision);

		aContext.displayMessage(CommandSource.CARD_STATUS_LISTENER, MiuraMessage.GOING_ONLINE);
		// startProcessing runs on a new thread so that handle returns without waiting for online
		// processing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				processingService.startProcessing(card, modifiedDecision);
			}
		}).start();

	}

	private BankCard createMsrCard(CardStatusMessage aCardStatusMessage, CardReaderInfo aCardReaderInfo) throws CardValidationException, CardParseException {
		// Only the expiry, name and partial PAN come from the decoded masked track, while the
		// whole raw message goes into encryptedData as hex. The fallback flag comes from the
		// context given to the constructor, not from the one passed to handle.
		BankCard maskedCard = theCardDecodeService.decodeTrack2(aCardReaderInfo, aCardStatusMessage.maskedTrack2);
		return new BankCard.Builder()
				.cardType(BankCard.CardType.MAG_STRIPE)
				.pinEntered(false)
				.encryptedData(HexUtil.formatHexRaw(aCardStatusMessage.raw))
				.expiryMonth(maskedCard.expiryMonth)
				.expiryYear2(maskedCard.expiryYear2)
				.name(maskedCard.name)
				.panFirstDigits(maskedCard.panFirstDigits)
				.panLastDigits(maskedCard.panLastDigits)
				.cardReader(aCardReaderInfo)
				.isFallbackMode(context.isFallbackMode())
				.build()
				;
    }

	private final CardDecodeServiceImpl theCardDecodeService = new CardDecodeServiceImpl();

}
