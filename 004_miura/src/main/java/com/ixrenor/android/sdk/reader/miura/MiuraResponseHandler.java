/*
 * Turns APDU status errors and lost connections into presenter callbacks. MiuraFrameHandler calls
 * onApduResponseError for each status error not marked SKIP, after any queued command callback has
 * run, and forwards stream failures to onCommunicationError.
 */
package com.ixrenor.android.sdk.reader.miura;

import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderState;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.common.bluetooth.IRestartConnectionListener;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessage;
import com.ixrenor.android.sdk.reader.miura.listener.EventContext;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.IOException;
import java.math.BigDecimal;

import org.slf4j.Logger;

public class MiuraResponseHandler implements IMiuraResponseListener {
    private static final Logger LOG = LoggerUtil.create(MiuraResponseHandler.class);

    private final ICardReaderPresenter thePresenter;
    private final IRestartConnectionListener theRestartConnectionListener;


    public MiuraResponseHandler(CommandQueue aCommandQueue, ICardReaderPresenter aPresenter,
                                CardReaderInfo aCardReaderInfo, BigDecimal aAmount, String aCurrency,
                                IRestartConnectionListener aRestartConnectionListener) {
        thePresenter = aPresenter;
        theRestartConnectionListener = aRestartConnectionListener;
    }


    @Override
    public void onApduResponseError(EventContext aContext, ApduResponseError aError) {
        LOG.debug("On card Error: {}", aError);
        switch (aError) {
            case INVALID_CARD_NO_MSR_FALLBACK_ALLOWED:
                aContext.displayMessage(CommandSource.MIURA_RESPONSE_HANDLER, MiuraMessage.CARD_BLOCKED);
                thePresenter.onCardError(CardError.of(aError.error, "Card Blocked"));
                break;
            case ICC_READ_ERROR:
            case UNSUPPORTED_CARD:
                aContext.enableFallbackMode(CommandSource.MIURA_RESPONSE_HANDLER);
                break;
            default:
                thePresenter.onCardError(CardError.of(aError.error));
                break;
        }
    }

    /**
     * The disconnected state is reported before the reconnect is requested, so the presenter sees
     * the drop first.
     */
    @Override
    public void onCommunicationError(IOException aException) {
        thePresenter.cardReaderStateChanged(CardReaderEvent.of(CardReaderState.NOT_CONNECTED));
        theRestartConnectionListener.reconnect();
    }
}
