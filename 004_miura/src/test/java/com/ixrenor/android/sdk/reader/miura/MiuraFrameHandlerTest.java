/*
 * Feeds hand-built reader frames into MiuraFrameHandler and checks what reaches the presenter.
 * statusFrame builds a status-change TLV followed by 90 00. frame wraps any payload as NAD 01,
 * PCB, a length byte, the payload and an LRC byte, and read hands the bytes over in one call. The
 * frame handler and its MiuraResponseHandler share one CommandQueue and one Presenter, which
 * records status texts and card errors in the lists the tests assert on. JUnit builds a new
 * instance for each test, so those lists start empty.
 */
package com.ixrenor.android.sdk.reader.miura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.message.MiuraDeviceStatusChangeMessage;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardErrorType;
import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderProblem;
import com.ixrenor.android.sdk.reader.CardReaderState;
import com.ixrenor.android.sdk.reader.CardReaderType;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.common.bluetooth.IRestartConnectionListener;
import com.ixrenor.android.sdk.reader.miura.apdu.LrcUtil;
import com.ixrenor.android.sdk.util.HexUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MiuraFrameHandlerTest {

    private final List<String>    statusTexts = new ArrayList<String>();
    private final List<CardError> errors = new ArrayList<CardError>();
    private final CardReaderInfo  info = new CardReaderInfo("Miura", CardReaderType.MIURA, null);
    private final CommandQueue    commands = CommandQueue.createWithInitialCommands(null);
    private final Presenter       presenter = new Presenter();
    /**
     * Both handlers get the same queue, presenter, amount and currency; the reconnect listener
     * does nothing, so any reconnect request is ignored.
     */
    private final MiuraFrameHandler handler = new MiuraFrameHandler(info, presenter,
            new MiuraResponseHandler(commands, presenter, info, BigDecimal.TEN, "RUB", new IRestartConnectionListener() {
                @Override
                public void reconnect() {
                }
            }),
            commands, null, BigDecimal.TEN, "RUB");

    /**
     * An unsolicited status change E6 { C3 02, C4 text }, one frame.
     */
    private static byte[] statusFrame(String aText) {
        byte[] text = aText.getBytes();
        // The outer length is the text length plus 5: three bytes for C3 01 02 plus the C4 tag and
        // its length byte. For "SPLIT" that gives E6 0A, a 12-byte TLV, and with 90 00 a 14-byte
        // payload.
        byte[] tlv = HexUtil.parseHex("E6" + String.format("%02X", text.length + 5) + "C30102C4" + String.format("%02X", text.length) + HexUtil.formatHexRaw(text));
        return frame(0x40, concat(tlv, new byte[]{(byte) 0x90, 0x00}));
    }

    private static byte[] frame(int aPcb, byte[] aPayload) {
        // A zero byte is appended and then overwritten with the LRC of everything before it,
        // header included; the length byte counts the payload only, so "SPLIT" gives 01 40 0E, 14
        // payload bytes and the LRC, 18 bytes in all.
        byte[] frame = concat(new byte[]{0x01, (byte) aPcb, (byte) aPayload.length}, concat(aPayload, new byte[1]));
        frame[frame.length - 1] = LrcUtil.computeLrc(frame, 0, frame.length - 1);
        return frame;
    }

    private static byte[] concat(byte[] aFirst, byte[] aSecond) {
        byte[] ret = Arrays.copyOf(aFirst, aFirst.length + aSecond.length);
        System.arraycopy(aSecond, 0, ret, aFirst.length, aSecond.length);
        return ret;
    }

    private void read(byte[] aBytes) {
        handler.onFrame(aBytes, 0, aBytes.length);
    }

    @Test
    public void readsFramesWholeSplitChainedOrPackedAndDropsBadOnes() {
        byte[] bad = statusFrame("BAD LRC");
        // XOR with 0x55 always changes the byte, so the stored LRC no longer matches, and the
        // assertion expects no status text from this frame.
        bad[bad.length - 1] ^= 0x55;
        read(bad);
        assertEquals(new ArrayList<String>(), statusTexts);

        // one frame over two reads, the first shorter than any frame
        byte[] split = statusFrame("SPLIT");
        // The handler has to keep these 4 bytes and join them with the next read before the
        // 18-byte frame is complete.
        read(Arrays.copyOfRange(split, 0, 4));
        read(Arrays.copyOfRange(split, 4, split.length));

        // two frames in one read
        read(concat(statusFrame("FIRST"), statusFrame("SECOND")));

        // a chained part carries body bytes only; the last part carries the rest and SW1 SW2
        byte[] whole = HexUtil.parseHex("E60EC30102C409434841494E45442031");
        // The first part holds bytes 0 to 5 of the 16-byte TLV with no status word; the second
        // holds the other 10 plus 90 00, and only the joined TLV yields one status text.
        read(frame(0x41, Arrays.copyOfRange(whole, 0, 6)));
        read(frame(0x40, concat(Arrays.copyOfRange(whole, 6, whole.length), new byte[]{(byte) 0x90, 0x00})));

        assertEquals(Arrays.asList("SPLIT", "FIRST", "SECOND", "CHAINED 1"), statusTexts);

        // an error answer to a command: the reader cannot read the chip, so the card has to be swiped
        read(frame(0x00, new byte[]{(byte) 0x9F, 0x30}));
        assertTrue(handler.context.isFallbackMode());
        // a blocked card is reported
        read(frame(0x00, new byte[]{(byte) 0x9F, 0x25}));
        assertEquals(CardErrorType.INVALID_CARD_NO_MSR_FALLBACK_ALLOWED, errors.get(0).getType());
        // A count of one shows that the 9F 30 answer raised no card error and only the 9F 25
        // answer did.
        assertEquals(1, errors.size());
    }

    @Test
    public void readsAFrameWhoseFirstReadHasItsHeaderButNotItsEnd() {
        byte[] split = statusFrame("SPLIT");
        // These 8 bytes hold the 3-byte header and 5 of the 14 payload bytes, so the length is
        // known but the other 10 bytes, LRC included, come in the next read.
        read(Arrays.copyOfRange(split, 0, 8));
        read(Arrays.copyOfRange(split, 8, split.length));

        assertEquals(Arrays.asList("SPLIT"), statusTexts);
    }

    private class Presenter implements ICardReaderPresenter {
        @Override
        public void cardReaderStateChanged(CardReaderEvent aReaderEvent) {
            // Only status-change events are recorded; onCard and onConfiguration return null, and
            // the other callbacks do nothing.
            if (aReaderEvent.getState() == CardReaderState.MIURA_DEVICE_STATUS_CHANGE) {
                statusTexts.add(((MiuraDeviceStatusChangeMessage) aReaderEvent.getMessage()).statusText);
            }
        }

        @Override
        public ProcessingContinuation onCard(BankCard aCard) {
            return null;
        }

        @Override
        public void onCardError(CardError aCardError) {
            errors.add(aCardError);
        }

        @Override
        public void onReaderNotSupported(CardReaderProblem aReaderProblem) {
        }

        @Override
        public void onAudioData(short[] aData, int aLength) {
        }

        @Override
        public void onReaderSerialNumber(String aSerialNumber) {
        }

        @Override
        public ConfigurationContinuation onConfiguration() {
            return null;
        }
    }
}
