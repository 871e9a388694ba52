/*
 * Reassembles byte chunks from a Miura card reader into complete APDU responses and routes them.
 * onFrame merges each chunk with any short leftover, classifies it with ResponseApduParser, splits
 * oversized input and feeds the pieces back in, and holds chained bodies until the last frame
 * arrives. Complete frames go to handleFullFrame. Frames with PCB zero are results and take the
 * next CommandQueue callback; other frames are unsolicited. Errors go to that callback and the
 * IMiuraResponseListener, while bodies go either raw to the shared ReadBinaryListener or, parsed
 * as BER-TLV, to the first event listener that accepts them. Frames must arrive in order, because
 * pending and chained state carries over between calls.
 */
package com.ixrenor.android.sdk.reader.miura;

import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.common.bluetooth.IFrameHandler;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponse;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ResponseApduParser;
import com.ixrenor.android.sdk.reader.miura.listener.CardStatusListener;
import com.ixrenor.android.sdk.reader.miura.listener.ConfigurationListener;
import com.ixrenor.android.sdk.reader.miura.listener.DeviceStatusChangeListener;
import com.ixrenor.android.sdk.reader.miura.listener.EncryptionStatusListener;
import com.ixrenor.android.sdk.reader.miura.listener.EventContext;
import com.ixrenor.android.sdk.reader.miura.listener.GetSystemClockListener;
import com.ixrenor.android.sdk.reader.miura.listener.IEventListener;
import com.ixrenor.android.sdk.reader.miura.listener.OnlineTransactionListener;
import com.ixrenor.android.sdk.reader.miura.listener.ReadBinaryListener;
import com.ixrenor.android.sdk.reader.miura.listener.ResetDeviceResponseListener;
import com.ixrenor.android.sdk.reader.miura.listener.SelectFileResponseListener;
import com.ixrenor.android.sdk.reader.miura.listener.StreamBinaryDataResponseListener;
import com.ixrenor.android.sdk.reader.miura.listener.TransactionApprovedListener;
import com.ixrenor.android.sdk.reader.miura.listener.TransactionDeclinedListener;
import com.ixrenor.android.sdk.reader.miura.tlv.SlfBerTlvLogger;
import com.ixrenor.android.sdk.reader.miura.tlv.Tags;
import com.ixrenor.android.sdk.util.BitOperations;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;
import com.ixrenor.tlv.BerTlvLogger;
import com.ixrenor.tlv.BerTlvParser;
import com.ixrenor.tlv.IBerTlvLogger;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class MiuraFrameHandler implements IFrameHandler {
    private static final Logger LOG = LoggerUtil.create("FrameHandler");
    private static final IBerTlvLogger TLV_LOG = new SlfBerTlvLogger(LOG);
    /**
     * Passed to every listener and to the response listener; it also holds the command queue and
     * presenter used when an error has no callback.
     */
    public final EventContext context;
    /**
     * Registration order is priority: onTlvResponseMessage stops at the first listener that
     * accepts a message, so earlier entries win.
     */
    private final List<IEventListener> theListeners;

    public MiuraFrameHandler(CardReaderInfo aInfo,
                             ICardReaderPresenter aPresenter,
                             IMiuraResponseListener aListener, CommandQueue aCommands, IProcessingService aProcessingService,
                             BigDecimal amount, String currency) {
        commands = aCommands;
        theResponseListener = aListener;
        context = new EventContext(aInfo, aPresenter, aCommands);
        theListeners = new ArrayList<>();
        // Built first so the same instance can go both to SelectFileResponseListener and to
        // onPacket, which routes raw bodies to it while it is active.
        readBinaryListener = new ReadBinaryListener();
        theListeners.add(new CardStatusListener(context, aProcessingService, amount, currency));
        theListeners.add(new OnlineTransactionListener(aProcessingService));
        theListeners.add(new TransactionApprovedListener(aProcessingService));
        theListeners.add(new TransactionDeclinedListener(aProcessingService));
        theListeners.add(new ConfigurationListener(aProcessingService));
        theListeners.add(new EncryptionStatusListener(aProcessingService));
        theListeners.add(new SelectFileResponseListener(readBinaryListener));
        theListeners.add(new StreamBinaryDataResponseListener());
        theListeners.add(new DeviceStatusChangeListener());
        theListeners.add(new ResetDeviceResponseListener());
        theListeners.add(new GetSystemClockListener());
    }

    @Override
    public void onFrame(byte[] buf, int aFrom, int aLength) {
        // Copies the incoming bytes into a new exact-size buffer, prefixed with any leftover from
        // the previous call, so the caller's array is no longer read after this copy.
        ByteBuffer buffer = appendAndClearPendingBuffer(buf, aFrom, aLength);

        // From here on the merged copy is parsed; its backing array is exactly limit() long
        // because it was allocated to fit.
        aFrom = 0;
        aLength = buffer.limit();
        buf = buffer.array();

        ResponseApduParser.Type result = ResponseApduParser.isApduResponse(buf, aFrom, aLength);
        if (MiuraDebug.isDebugEnabled()) {
            LOG.debug("Result buffer: {}", HexUtil.formatHex(buf, 0, aLength));
            LOG.debug("APDU type: {}", result);
        }
        switch (result) {
            case LAST_OR_SINGLE:
                handleFullFrame(buf, aFrom, aLength);
                // The chain is reset after every last frame, error or not, so the next response
                // starts with no stale bodies.
                theChainedList.clear();
                theIsChained = false;
                break;
            case CHAINED:
                theIsChained = true;
                // Only the body of each chained frame is kept; createBody joins these when the
                // last frame arrives.
                theChainedList.add(ResponseApduParser.parseChained(buf, aFrom, aLength).getBody());
                break;
            case LARGE:
                // Each piece goes back through onFrame and is classified, chained or held as
                // pending like a fresh read; pendingBuffer was already cleared by the merge above.
                List<byte[]> list = ResponseApduParser.split(buf, aFrom, aLength);
                for (byte[] bytes : list) {
                    onFrame(bytes, 0, bytes.length);
                }
                break;
            case LEN_LESS_THEN_MIN_APDU_LENGTH:
                LOG.warn("LEN_LESS_THEN_MIN_APDU_LENGTH: Appending to pending buffer...");
                // Holds the whole merged buffer; the next onFrame call puts it in front of the new
                // bytes.
                pendingBuffer = buffer;
                break;
            default:
                LOG.warn("bad apdu: {}", result);
        }
    }

    /**
     * Example: 3 pending bytes and a 5-byte read give an 8-byte buffer with the old 3 first, and
     * pendingBuffer becomes null so a leftover is used only once.
     */
    private ByteBuffer appendAndClearPendingBuffer(byte[] aBuf, int aFrom, int aLength) {
        if (pendingBuffer == null) {
            ByteBuffer ret = ByteBuffer.allocate(aLength);
            ret.put(aBuf, aFrom, aLength);
            return ret;
        } else {
            ByteBuffer ret = ByteBuffer.allocate(pendingBuffer.limit() + aLength);
            // The stored buffer's position sits at its end after it was filled, so without
            // rewinding, the put below would copy nothing.
            pendingBuffer.rewind();
            ret.put(pendingBuffer);
            ret.put(aBuf, aFrom, aLength);
            pendingBuffer = null;
            return ret;
        }
    }

    /**
     * Parses the final frame and sorts it by PCB. It then either reports the status-word error or
     * passes the body, with any chained bodies in front, to onPacket.
     */
    private void handleFullFrame(byte[] buf, int aFrom, int aLength) {
        ApduResponse response = ResponseApduParser.parseLastOrSingle(buf, aFrom, aLength);
        ResponseType responseType = ResponseType.fromPcb(response.getPcb());
        if (response.hasError()) {
            LOG.warn("Got error packet: {}", response);
            ApduResponseError error = ApduResponseError.find(response.theSw2);
            // SKIP errors are dropped completely: no callback is consumed, and neither the
            // presenter nor the listener hears of them.
            if (error != ApduResponseError.SKIP) {
                invokeErrorCallback(responseType, error);
                theResponseListener.onApduResponseError(context, error);
            }
        } else {
            byte[] body;
            if (theIsChained) {
                body = createBody(theChainedList, response.getBody());
            } else {
                body = response.getBody();
            }
            onPacket(responseType, body, response.getPcb());
        }
    }

    /**
     * Only result frames consume a queue entry, which keeps callbacks matched to commands in send
     * order; an unsolicited error leaves the queue untouched. With no pending entry, the error
     * goes straight to the presenter.
     */
    private void invokeErrorCallback(ResponseType aType, ApduResponseError aError) {
        if(aType == ResponseType.RESULT) {
            CommandQueue.CallbackEntry callbackEntry = commands.nextCallback();
            if(callbackEntry != null) {
                LOG.debug("ERROR:{} ({}) for {}", callbackEntry.index, aError, callbackEntry.command);
                callbackEntry.callback.onError(aError);
            } else {
                LOG.debug("ERROR: {} without any callback entry", aError);
                context.presenter.onCardError(CardError.of(aError.error));
            }
        }
    }

    @Override
    public void onCommunicationError(IOException aException) {
        theResponseListener.onCommunicationError(aException);
    }

    /**
     * Concatenates the chained bodies in arrival order, then the last body. Example: bodies of 3
     * and 2 bytes plus a 4-byte last body give 9 bytes, copied at offsets 0, 3 and 5.
     */
    private byte[] createBody(ArrayList<byte[]> arrayList, byte[] aLast) {
        int len = aLast.length;
        for (byte[] buf : arrayList) {
            len += buf.length;
        }
        byte[] ret = new byte[len];
        int position = 0;
        for (byte[] buf : arrayList) {
            System.arraycopy(buf, 0, ret, position, buf.length);
            position += buf.length;
        }
        System.arraycopy(aLast, 0, ret, position, aLast.length);
        return ret;
    }

    /**
     * The result callback fires before the body is looked at, so success is acknowledged even when
     * the body is empty or no listener accepts it.
     */
    private void onPacket(ResponseType responseType, byte[] aPacket, int aPcb) {
        if (responseType == ResponseType.RESULT) {
            CommandQueue.CallbackEntry callbackEntry = commands.nextCallback();
            if(callbackEntry == null) {
                LOG.error("#pool# NO Callback ");
            } else {
                LOG.debug("#pool# SUCCESS:{} for {}", callbackEntry.index, callbackEntry.command);
                callbackEntry.callback.onSuccessResult();
            }
        }
        // An empty body carries only the acknowledgement, so there is nothing to dispatch.
        if(aPacket.length == 0) {
            return;
        }

        // While a read-binary is active, every body goes to it unparsed, skipping TLV parsing and
        // the event listeners.
        if (readBinaryListener.isActive()) {
            readBinaryListener.handleRawPacket(aPacket, context);
        } else {
            LOG.debug("non-raw packet: pcb={}, {}, {}", aPcb,
                    responseType, HexUtil.formatHex(aPacket, 0, aPacket.length));
            BerTlv tlv = theBerTlvParser.parseConstructed(aPacket);
            BerTlvLogger.log("....", tlv, TLV_LOG);
            // A card-status response whose first value byte has bit 0 set and bit 1 clear, as
            // tested by BitOperations.isSet, turns on fallback mode before the listeners see the
            // message.
            if (tlv.find(Tags.T48_CARD_STATUS_RESPONSE) != null) {
                BerTlv cardStatusTlv = tlv.find(Tags.T48_CARD_STATUS_RESPONSE);
                byte[] cardStatusValues = cardStatusTlv.getBytesValue();
                if (BitOperations.isSet(cardStatusValues[0], 0) && !BitOperations.isSet(cardStatusValues[0], 1)) {
                    context.enableFallbackMode(CommandSource.MIURA_RESPONSE_HANDLER);
                }
            }
            onTlvResponseMessage(tlv, aPacket);
        }
    }

    /**
     * Offers the message to each listener in registration order; the first non-null event from
     * accept is handled and ends the search, so at most one listener handles a message.
     */
    private void onTlvResponseMessage(BerTlv aTlv, byte[] aPacket) {
        for (IEventListener listener : theListeners) {
            Object event = listener.accept(aTlv, context, aPacket);
            if (event != null) {
                LOG.debug("Handler: {}", listener.getClass().getSimpleName());
                LOG.debug("Event  : {}", event);
                listener.handle(context, event);
                return;
            }
        }
        LOG.warn("unknown tlv message: {}", aTlv);
    }

    /**
     * Bodies of CHAINED frames waiting for their last frame; theIsChained tells handleFullFrame to
     * put them in front.
     */
    private final ArrayList<byte[]> theChainedList = new ArrayList<>();
    private boolean theIsChained = false;
    private final BerTlvParser theBerTlvParser = new BerTlvParser();
    private final IMiuraResponseListener theResponseListener;
    private final ReadBinaryListener readBinaryListener;
    /**
     * Leftover bytes too short to be an APDU, kept until the next onFrame call; null when there
     * are none.
     */
    private ByteBuffer pendingBuffer;
    private final CommandQueue commands;

    private enum ResponseType {
        UNSOLICITED, RESULT;
        /**
         * PCB zero marks a result for a queued command; any other value marks an unsolicited
         * message.
         */
        private static ResponseType fromPcb(int aPcb) {
            return aPcb == 0
                    ? RESULT
                    : UNSOLICITED;
        }
    }
}
