/*
 * Carries command messages to and from a terminal over an already opened serial port, blocking the
 * caller. A Message subclass fills a body, getMessageBytes puts a 7-byte header (code, 16-bit
 * length, 32-bit counter) in front of it, and MsbFrameSet cuts the result into chunks of at most
 * 180 bytes. Each MsbFrame adds a frame id, a length byte and a CRC-16, Base64-encodes that, and
 * wraps it as STX '#' … ETX. send writes the frames one by one, waiting for a one-byte
 * acknowledgement after each, and receiveMessage does the reverse: it validates and acknowledges
 * incoming frames, then joins them back into a Message. Both methods are synchronized on the
 * instance, so they never interleave on the shared port.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UposTransport {

    public static final byte SHARP = '#';
    /**
     * Counts message bytes per frame, not wire bytes: a full frame is 180 + 4 inner bytes, 248
     * Base64 characters and 251 bytes on the wire.
     */
    public static final int MAX_FRAME_LEN = 180;
    /**
     * Milliseconds allowed for one frame, both for the acknowledgement in send and for reading up
     * to ETX in receiveMessage.
     */
    private static final long FRAME_RECEIVE_TIMEOUT = 1500;
    /**
     * Milliseconds measured from the start of receiveMessage, during which a partly received
     * message keeps the receive loop running past the caller's timeout.
     */
    private static final long MESSAGE_TIMEOUT = 5000;
    // Control characters of the link protocol
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int EOT = 0x04;
    /**
     * ACK and BEL alternate by frame parity as the acknowledgement of a frame that is not last;
     * EOT acknowledges the last frame and NAK rejects a bad one.
     */
    private static final int ACK = 0x06;
    private static final int BEL = 0x07;
    private static final int NAK = 0x15;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private SerialPort port;
    /**
     * Per-instance counter advanced only by getNextSeqId; nothing in this class reads it for
     * framing.
     */
    private long seq = 0;

    public static enum CommandCode {

        /**
         * Each id is the first header byte of a message; fromCode maps a received byte back to a
         * constant.
         */
        Response((byte) 0x00), GetReady((byte) 0x50), Transaction((byte) 0x6D), MasterCall((byte) 0xA0), RunScreen((byte) 0xC0), AbortOperation(
                (byte) 0x5B), NO_LINK((byte) 0x63), NOT_SUPPORTED((byte) 0xFC), HW_ERROR((byte) 0xFD);

        private final byte id;

        CommandCode(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }

        /**
         * Linear search over the constants; an unmatched byte is reported in unsigned hex, so
         * (byte) 0xEE shows as "ee" rather than a negative number.
         */
        public static CommandCode fromCode(byte id) throws UposException {
            for (CommandCode c : values()) {
                if (c.id == id) {
                    return c;
                }
            }
            throw new UposException("Unknown command code: " + Integer.toHexString(id & 0xFF));
        }

    }

    /**
     * The code is written as a single byte into the TransactionMessage body.
     */
    public static enum TransactionType {
        SALE(0x01), REFUND(0x03), RECONCILIATION(0x07), CANCEL_LAST(0x0D);

        private byte code;

        private TransactionType(int code) {
            this.code = (byte) code;
        }
    }

    /**
     * Operation of this class is blocking.
     * 
     * @param port Serial port, should be already initialized,
     *            non-blocking mode is not expected as for now.
     */
    public UposTransport(SerialPort port) {
        this.port = port;
    }

    public long getNextSeqId() {
        // The result stays within 0..999999 and is kept in seq.
        seq = (seq + 1) % 1000000;
        return seq;
    }

    /**
     * Send message on terminal.
     * 
     * @param message Message to send
     * @return true in case of success.
     * @throws IOException
     */
    public synchronized boolean send(Message message) throws IOException {
        // Returns false as soon as one frame is not acknowledged within FRAME_RECEIVE_TIMEOUT; the
        // remaining frames are then not sent, and nothing is retransmitted here.
        OutputStream os = port.getOutputStream();
        InputStream is = port.getInputStream();
        // Bytes left from an earlier exchange are read and logged first, so that a stale ACK, BEL
        // or EOT cannot be taken as the acknowledgement of the frames below.
        if (is.available() > 0) {
            ByteArrayOutputStream junk = new ByteArrayOutputStream();
            while (is.available() > 0) {
                junk.write(is.read());
            }
            logger.trace("UPOS -> (JUNK) {}", SerialDevice.createDumpString(junk.toByteArray()));
        }
        logger.trace("UPOS <- ({}) [{}] {}", message.getCode(), SerialDevice.createDumpString(message.getHeader()),
                SerialDevice.createDumpString(message.getBody()));
        MsbFrameSet frameSet = new MsbFrameSet(message);

        try {
            // Reads are bounded by a 100 ms receive timeout so the wait loop below regains control
            // and can check its deadline.
            port.enableReceiveTimeout(100);
        } catch (UnsupportedCommOperationException e) {
            throw new IOException(e);
        }

        List<MsbFrame> frames = frameSet.getFrames();

        for (int i = 0; i < frames.size(); ++i) {
            logger.trace("UPOS <- (FRAME) {}", SerialDevice.createDumpString(frames.get(i).getBody()));
            byte[] wrapped = frames.get(i).getWrapped();
            logger.trace("UPOS <- (RAW) {}", SerialDevice.createDumpString(wrapped));
            os.write(wrapped);
            long start = System.currentTimeMillis();
            // The raw id carries the 0x80 flag, but bit 0 is still the frame number's parity; a
            // three-frame message with ids 0x80, 0x81, 0x02 expects ACK, BEL, then EOT.
            int ack = ((frames.get(i).frameId & 1) == 1) ? BEL : ACK;
            if (frames.get(i).isLast()) {
                ack = EOT;
            }
            // Any byte other than the expected one is logged and skipped; the deadline counts from
            // the moment this frame was written.
            while (true) {
                if (System.currentTimeMillis() - start > FRAME_RECEIVE_TIMEOUT) {
                    logger.trace("ACK/BEL not received in time");
                    return false;
                }
                int b = is.read();
                if (b == -1) {
                    continue;
                }
                logger.trace("UPOS -> {}", SerialDevice.createDumpString(b));
                if (b == ack) {
                    break;
                } else {
                    logger.trace("UPOS: Expected {}, ignored", SerialDevice.createDumpString(ack));
                }
            }
        }
        return true;
    }

    /**
     * Receive message from terminal.
     * 
     * @param timeout Timeout in seconds
     * @return Received message, or null on timeout or I/O error
     */
    public synchronized Message receiveMessage(int timeout) {
        // Returns the first complete, valid message, or null when the deadline passes or an I/O
        // error occurs; invalid frames are answered with NAK and waiting continues.
        try {
            MsbFrameSet frameSet = new MsbFrameSet();
            long start = System.currentTimeMillis();
            InputStream is = port.getInputStream();
            OutputStream os = port.getOutputStream();
            port.enableReceiveTimeout(100);
            ByteArrayOutputStream traceBuf = new ByteArrayOutputStream();
            ByteArrayOutputStream frameBuf;
            // Two deadlines apply: with timeout = 2 the loop gives up after 2000 ms unless frames
            // are already held, in which case it keeps going until 5000 ms from the start; with
            // timeout = 10 the 5000 ms limit never extends anything.
            while (System.currentTimeMillis() - start < timeout * 1000
                    || (!frameSet.isEmpty() && (System.currentTimeMillis() - start < MESSAGE_TIMEOUT))) {
                // Skips everything up to the next STX, gathering the skipped bytes in traceBuf and
                // logging them whenever a read times out.
                waitStx:
                while (System.currentTimeMillis() - start < timeout * 1000
                        || (!frameSet.isEmpty() && (System.currentTimeMillis() - start < MESSAGE_TIMEOUT))) {
                    while (true) {
                        int b;
                        if ((b = is.read()) == -1) {
                            if (traceBuf.size() > 0) {
                                logger.trace("UPOS -> (JUNK): {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
                                traceBuf.reset();
                            }
                            continue waitStx;
                        }
                        if (b == STX) {
                            break waitStx;
                        }
                        traceBuf.write(b);
                    }
                }
                // No STX arrived before the deadline.
                if (System.currentTimeMillis() - start >= timeout * 1000
                        && (frameSet.isEmpty() || (System.currentTimeMillis() - start >= MESSAGE_TIMEOUT))) {
                    return null;
                }
                // Bytes that arrived right before STX with no read pause are dropped here without
                // being logged.
                traceBuf.reset();

                // The wait loop consumed the STX, so it is put back because MsbFrame checks that
                // the frame starts with it.
                frameBuf = new ByteArrayOutputStream();
                frameBuf.write(STX);
                try {
                    // A frame not finished within FRAME_RECEIVE_TIMEOUT becomes a UposException
                    // and is answered with NAK below.
                    long frameStart = System.currentTimeMillis();
                    while (true) {
                        if (System.currentTimeMillis() - frameStart > FRAME_RECEIVE_TIMEOUT) {
                            throw new UposException("Timed out while waiting for frame end");
                        }
                        int b;
                        if ((b = is.read()) == -1) {
                            continue;
                        }
                        frameBuf.write(b);
                        // The payload between '#' and ETX is Base64 text, which never contains
                        // 0x03, so the first ETX ends the frame.
                        if (b == ETX) {
                            break;
                        }
                    }
                    MsbFrame frame = new MsbFrame(frameBuf.toByteArray());
                    // Id 0 starts a new message, so any frames held from an earlier, unfinished
                    // message are dropped.
                    if (frame.getFrameId() == 0) {
                        frameSet = new MsbFrameSet();
                    }
                    logger.trace("UPOS -> (FRAME #{}): {}", frame.getFrameId(),
                            SerialDevice.createDumpString(frame.getInner()));
                    // Frames must arrive in order: an empty set expects id 0 because
                    // getLastFrameId returns -1, and after ids 0 and 1 only id 2 is accepted.
                    if (frameSet.getLastFrameId() + 1 != frame.getFrameId()) {
                        throw new UposException("Incorrect frame id, expected " + (frameSet.getLastFrameId() + 1)
                                + ", received: " + frame.getFrameId());
                    }
                    // Same parity rule as send, computed on the id without its 0x80 flag.
                    int ack = ((frame.getFrameId() % 2) == 0) ? ACK : BEL;
                    if (frame.isLast()) {
                        ack = EOT;
                    }
                    logger.trace("UPOS <- {}", SerialDevice.createDumpString(ack));
                    os.write(ack);
                    frameSet.addFrame(frame);
                    if (frame.isLast()) {
                        Message msg = frameSet.build();
                        logger.trace("UPOS -> ({}):[{}] {}", msg.getCode(),
                                SerialDevice.createDumpString(msg.getHeader()),
                                SerialDevice.createDumpString(msg.getBody()));
                        return msg;
                    }
                } catch (UposException e) {
                    logger.debug("UPOS: {}", e.getMessage());
                    logger.trace("UPOS <- NAK");
                    os.write(NAK);
                } finally {
                    if (traceBuf.size() > 0) {
                        logger.trace("UPOS -> (RAW): {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
                        traceBuf.reset();
                    }
                }
            }
        } catch (IOException | UnsupportedCommOperationException e) {
            logger.warn("I/O error", e);
        }
        return null;
    }

    /**
     * Body bytes plus code and counter; the 7-byte header is produced by getHeader or
     * getMessageBytes, or taken from the received bytes.
     */
    public static class Message {
        private long counter;
        private ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * Null for messages built locally until getHeader first runs; set by the parsing
         * constructor for received ones.
         */
        private byte[] header;
        private CommandCode code;

        public Message(CommandCode code) {
            this.code = code;
        }

        public long getCounter() {
            return counter;
        }

        public CommandCode getCode() {
            return code;
        }

        /**
         * Parses joined frame payloads: byte 0 is the code, bytes 1–2 the body length low byte
         * first, bytes 3–6 the counter, and the rest the body; a length mismatch throws only after
         * the fields are filled.
         */
        public Message(byte[] wrapped) throws UposException {
            header = Arrays.copyOfRange(wrapped, 0, 7);
            code = CommandCode.fromCode(wrapped[0]);
            int len = ((wrapped[2] & 0xFF) << 8) | (wrapped[1] & 0xFF);
            body.reset();
            body.write(wrapped, 7, wrapped.length - 7);
            // Bit 31 is cleared, so a counter sent as 0x80000005 by a response message reads back
            // as 5.
            counter = convertMsbLong(wrapped, 3) & 0x7FFFFFFF;
            if (len != wrapped.length - 7) {
                throw new UposException("Message length is not equals glued frames\' length");
            }
        }

        public void setCounter(long counter) {
            this.counter = counter;
        }

        /**
         * Only the low 8 bits are kept, so append(0x1234) writes 0x34.
         */
        protected void append(int b) {
            body.write(b);
        }

        /**
         * ByteArrayOutputStream does not throw the IOException that OutputStream.write(byte[])
         * declares.
         */
        protected void append(byte[] bytes) {
            try {
                body.write(bytes);
            } catch (IOException e) {
            }
        }

        /**
         * Writes exactly len bytes, truncating or zero-padding; "AB" with len 4 gives 41 42 00 00.
         */
        protected void append(byte[] bytes, int len) {

            for (int i = 0; i < len; ++i) {
                body.write(bytes.length > i ? bytes[i] : 0);
            }
        }

        /**
         * Writes the four low bytes least significant first; 1000 becomes E8 03 00 00.
         */
        protected void appendLongMsb(long value) {
            for (int i = 0; i < 4; ++i) {
                body.write((int) ((value >> i * 8) & 0xFF));
            }
        }

        public byte[] getBody() {
            return body.toByteArray();
        }

        /**
         * Builds the wire layout fresh on each call; a 68-byte body gives length bytes 44 00, and
         * bytes 3–6 hold the counter low byte first.
         */
        public byte[] getMessageBytes() {
            byte[] msg = new byte[body.size() + 7];
            msg[0] = code.getId();
            System.arraycopy(body.toByteArray(), 0, msg, 7, body.size());
            msg[1] = (byte) (msg.length - 7);
            msg[2] = (byte) ((msg.length - 7) >> 8);
            UposTransport.convertLongMsb(counter, msg, 3);
            return msg;
        }

        /**
         * The header is built once and cached, so appends made after the first call are not
         * reflected in it, though getMessageBytes still is.
         */
        public byte[] getHeader() {
            if (header != null) {
                return header;
            }
            header = new byte[7];
            header[0] = code.getId();
            header[1] = (byte) body.size();
            header[2] = (byte) (body.size() >> 8);
            convertLongMsb(counter, header, 3);
            return header;
        }
    }

    public static class GetReadyMessage extends Message {
        public GetReadyMessage() {
            super(CommandCode.GetReady);
            append(new byte[5]);
        }
    }

    public static class AbortMessage extends Message {
        public AbortMessage() {
            super(CommandCode.AbortOperation);
        }
    }

    public static class DisplayResponseMessage extends Message {
        public DisplayResponseMessage(long counter) {
            super(CommandCode.Response);
            // Response messages set bit 31 of the counter; the parsing constructor above masks it
            // back off.
            setCounter(counter | 0x80000000L);
            append(0x09);
            append(0x20);
            append(0x00);
            append(0x00);
        }
    }

    public static class MasterCallResponse extends Message {

        /**
         * Unlike the other subclasses, the command code comes from the caller instead of being
         * fixed.
         */
        public MasterCallResponse(long counter, CommandCode code, int instructionCode, int deviceCode) {
            super(code);
            setCounter(counter | 0x80000000L);
            append(instructionCode);
            append(deviceCode);
            append(0x00);
        }

        public MasterCallResponse(long counter, CommandCode code, int instructionCode, int deviceCode, byte[] data) {
            super(code);
            setCounter(counter | 0x80000000L);
            append(instructionCode);
            append(deviceCode);
            append(0x00);
            // The data length follows as two bytes, low first; 300 bytes gives 2C 01.
            append(data.length & 0xFF);
            append(data.length >> 8);
            append(data);
        }
    }

    public static class TransactionMessage extends Message {
        /**
         * Body is 68 bytes: amount 4, zero 2, type 1, track 2 data 40, zero 4, RRN 13, zero 4, so
         * with its header the message fits in one frame.
         */
        public TransactionMessage(long amount, TransactionType type, String rrn, byte[] track2) {
            super(CommandCode.Transaction);
            // Amount
            appendLongMsb(amount);
            append(0x00);
            append(0x00);
            // Transaction type
            append(type.code);
            // Track 2
            if (track2 == null) {
                append(new byte[40]);
            } else if (track2.length >= 40) {
                append(Arrays.copyOfRange(track2, 0, 40));
            } else {
                append(track2);
                append(new byte[40 - track2.length]);
            }
            appendLongMsb(0);
            // RRN number
            if (rrn != null) {
                // String.getBytes uses the platform default charset; the result is cut or
                // zero-padded to 13 bytes.
                append(rrn.getBytes(), 13);
            } else {
                append(new byte[13]);
            }
            // Unused
            appendLongMsb(0);
        }
    }

    /**
     * Holds the frames of one message, either cut from an outgoing Message or collected from
     * incoming frames in order.
     */
    public static class MsbFrameSet {
        private List<MsbFrame> frames = new ArrayList<>();

        public MsbFrameSet() {
        }

        public boolean isEmpty() {
            return frames.isEmpty();
        }

        public MsbFrameSet(Message message) {
            byte[] messageBytes = message.getMessageBytes();

            // Rounds up: a 400-byte message gives 3 frames of 180, 180 and 40 bytes, with ids
            // 0x80, 0x81 and 0x02.
            int nFrames = messageBytes.length / MAX_FRAME_LEN;
            if ((messageBytes.length % MAX_FRAME_LEN) != 0) {
                ++nFrames;
            }
            int pos = 0;
            int len;
            for (int nFrame = 0; nFrame < nFrames; ++nFrame) {

                len = Math.min(MAX_FRAME_LEN, messageBytes.length - pos);

                // The 0x80 flag marks a frame after which more follow; only the last frame lacks
                // it.
                frames.add(new MsbFrame(nFrame | ((nFrame == nFrames - 1) ? 0 : 0x80), messageBytes, pos, len));

                pos += len;
            }
        }

        public List<MsbFrame> getFrames() {
            return frames;
        }

        /**
         * Ids are compared without the 0x80 flag.
         */
        public void addFrame(MsbFrame frame) {
            // Skip a frame whose id has already been received
            for (MsbFrame f : frames) {
                if (f.getFrameId() == frame.getFrameId()) {
                    return;
                }
            }
            frames.add(frame);
        }

        /**
         * Returns -1 when empty so that the next expected id is 0.
         */
        public int getLastFrameId() {
            return frames.isEmpty() ? -1 : frames.get(frames.size() - 1).getFrameId();
        }

        /**
         * Joins the payloads in list order; the Message constructor then checks the header length
         * against the joined size and throws UposException on a mismatch.
         */
        public Message build() throws UposException {
            ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
            for (MsbFrame f : frames) {
                try {
                    msgBuf.write(f.getBody());
                } catch (IOException e) {
                }
            }
            return new Message(msgBuf.toByteArray());
        }
    }

    /**
     * The field body holds the full wire bytes returned by getWrapped, while getBody returns only
     * the payload cut out of inner.
     */
    public static class MsbFrame {

        private byte[] body;
        private byte[] inner;
        private int frameId;

        /**
         * Checks framing in order, STX, ETX, then '#', before Base64-decoding the text between '#'
         * and ETX; each failure is a UposException.
         */
        private MsbFrame(byte[] wrapped) throws UposException {
            if (wrapped.length < 3) {
                throw new UposException("Incorrect frame length");
            }
            if (wrapped[0] != STX) {
                throw new UposException("Frame must start from STX");
            }
            if (wrapped[wrapped.length - 1] != ETX) {
                throw new UposException("Frame must ends with ETX");
            }
            if (wrapped[1] != SHARP) {
                throw new UposException("Incorrect protocol sign: " + wrapped[1]);
            }
            try {
                inner = Base64.getDecoder().decode(Arrays.copyOfRange(wrapped, 2, wrapped.length - 1));
            } catch (IllegalArgumentException e) {
                throw new UposException("Error decoding base64 body: " + e.getMessage());
            }
            if (inner.length < 2) {
                throw new UposException("Incorrect frame length");
            }
            // The CRC covers everything but its own two bytes and is stored low byte first.
            int crc = UposTransport.calcCrc(inner, 0, inner.length - 2);
            if ((((byte) (crc & 0xFF)) != inner[inner.length - 2]) || (((byte) (crc >> 8)) != inner[inner.length - 1])) {
                throw new UposException("CRC error, expected: " + String.format("%04X", crc));
            }
            // The stored id keeps the 0x80 flag so that isLast can read it; getFrameId strips it.
            frameId = inner[0] & 0xFF;
        }

        /**
         * Inner layout is id, length, payload, CRC; a 180-byte chunk gives 184 inner bytes, 248
         * Base64 characters and 251 wire bytes.
         */
        private MsbFrame(int frameId, byte[] data, int pos, int len) {
            this.frameId = frameId;
            inner = new byte[len + 4];
            inner[0] = (byte) frameId;
            // A length of up to 180 fits in one unsigned byte.
            inner[1] = (byte) len;
            System.arraycopy(data, pos, inner, 2, len); // bytes from pos to pos + len
            int crc = UposTransport.calcCrc(inner, 0, inner.length - 2);
            inner[inner.length - 2] = (byte) (crc & 0xFF);
            inner[inner.length - 1] = (byte) (crc >> 8);

            byte[] base64 = Base64.getEncoder().encode(inner);
            body = new byte[base64.length + 3];
            body[0] = STX;
            body[1] = SHARP;
            System.arraycopy(base64, 0, body, 2, base64.length);
            body[body.length - 1] = ETX;
        }

        /**
         * Drops the "more follows" flag, so 0x81 gives 1.
         */
        public int getFrameId() {
            return frameId & 0x7F;
        }

        public byte[] getWrapped() {
            return body;
        }

        public byte[] getBody() {
            return Arrays.copyOfRange(inner, 2, inner.length - 2);
        }

        public byte[] getInner() {
            return inner;
        }

        public boolean isLast() {
            return ((frameId & 0x80) == 0x00);
        }
    }

    /**
     * Four low bytes, least significant first; 0x01020304 gives 04 03 02 01.
     */
    public static byte[] convertLongMsb(long value) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int i = 0; i < 4; ++i) {
            buf.write((int) ((value >> i * 8) & 0xFF));
        }
        return buf.toByteArray();
    }

    public static void convertLongMsb(long value, byte[] dest, int pos) {
        for (int i = 0; i < 4; ++i) {
            dest[i + pos] = (byte) ((value >> i * 8) & 0xFF);
        }
    }

    /**
     * Reads four bytes least significant first; the top byte is shifted as an int, so 05 00 00 80
     * yields -2147483643 instead of 0x80000005, which the 0x7FFFFFFF mask in Message turns into 5.
     */
    public static long convertMsbLong(byte[] buf, int pos) {
        long value = 0;
        for (int i = 0; i < 4; ++i) {
            value += ((buf[i + pos] & 0xFF) << (i * 8));
        }
        return value;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, initial value 0xFFFF, most significant bit first and
     * no final XOR, the CRC-16/CCITT-FALSE parameters.
     */
    public static int calcCrc(byte[] data, int pos, int len) {
        int crc = 0xFFFF;
        int polinomial = 0x1021;

        int b;
        for (int p = pos; p < pos + len; ++p) {
            b = data[p];
            for (int i = 0; i < 8; ++i) {
                // Shifts of the sign-extended byte still read its own bits 7 down to 0, so
                // negative bytes are handled correctly.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // The int grows past 16 bits, but only bit 15 is tested and the final mask drops
                // the rest.
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= polinomial;
            }
        }
        crc &= 0xffff;
        return crc;
    }

    // CRC-16 with polynomial 0x1021 and initial value 0xFFFF
    // Byte sequence starts with LSB
    public static byte[] calcCrc(byte[] data) {

        int crc = 0xFFFF;
        int polinomial = 0x1021;

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Same bit loop as the ranged overload run over the whole array, so its result equals
        // calcCrc(data, 0, data.length) split into two bytes.
        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= polinomial;
            }
        }

        crc &= 0xffff;
        os.write(crc & 0xFF);
        os.write((crc & 0xFF00) >> 8);
        return os.toByteArray();
    }

    /**
     * Checked exception for protocol-level errors; receiveMessage answers it with NAK, while send
     * never raises it.
     */
    public static class UposException extends Exception {

        public UposException(String message) {
            super(message);
        }

    }

}
