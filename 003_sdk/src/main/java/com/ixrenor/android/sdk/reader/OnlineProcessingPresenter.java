/*
 * Wraps another presenter and passes every callback straight to it. onCard additionally starts
 * online processing of the card on a new thread whenever the delegate returns a continuation. The
 * delegate's answer is returned unchanged, so the reader gets the same continuation that
 * processing receives.
 */
package com.ixrenor.android.sdk.reader;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.util.LoggerUtil;

import org.slf4j.Logger;

public class OnlineProcessingPresenter implements ICardReaderPresenter {

	private final static Logger LOG = LoggerUtil.create(OnlineProcessingPresenter.class);
	
	private final ICardReaderPresenter delegate;
	private final IProcessingService processingService;

	protected OnlineProcessingPresenter(ICardReaderPresenter aDelegate, IProcessingService aProcessingService) {
		delegate = aDelegate;
		processingService = aProcessingService;
	}

	@Override
	public void cardReaderStateChanged(CardReaderEvent aReaderEvent) {
		delegate.cardReaderStateChanged(aReaderEvent);
	}

	@Override
	public ProcessingContinuation onCard(final BankCard aBankCard) {
		final ProcessingContinuation continuation = delegate.onCard(aBankCard);
		// With a null continuation no processing starts and null is returned.
		if(continuation != null) {
			// Each accepted card gets its own new thread, so onCard returns at once and
			// startProcessing runs alongside the reader; two cards in a row would be processed in
			// parallel.
			new Thread(new Runnable() {
				@Override
				public void run() {
					processingService.startProcessing(aBankCard, continuation);
				}
			}).start();
		}
		return continuation;
	}

	@Override
	public void onReaderSerialNumber(String aSerialNumber) {
		delegate.onReaderSerialNumber(aSerialNumber);
	}

	@Override
	public ConfigurationContinuation onConfiguration() {
		return delegate.onConfiguration();
	}

	@Override
	public void onCardError(CardError aCardError) {
		delegate.onCardError(aCardError);
	}

	@Override
	public void onReaderNotSupported(CardReaderProblem aProblem) {
		delegate.onReaderNotSupported(aProblem);
	}

	@Override
	public void onAudioData(short[] aBuffer, int aLength) {
		delegate.onAudioData(aBuffer, aLength);
	}

}
