/*
 * Frames, sends and receives messages over a serial port and runs a request/reply exchange with
 * the device. Each frame is a two-byte big-endian length followed by a payload. A one-byte payload
 * is a control code, held as a shared `SimpleMessage` instance. A longer payload starts with STX
 * and carries name=value tags separated by FS, parsed by `TaggedMessage`. `transact` sends a
 * request, waits for ACK, then waits for a tagged reply, which it acknowledges with ACK, answering
 * anything else with EOT.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.utils.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniTransport {
    public static final int B_STX = 0x02;
    public static final int B_ACK = 0x06;
    public static final int B_EOT = 0x04;
    public static final int B_DC2 = 0x12;
    public static final int B_DC4 = 0x14;
    public static final int B_SUB = 0x1a;
    public static final int B_BEL = 0x07;
    public static final int B_SYN = 0x16;
    public static final int B_CANCEL = 0x18;
    public static final int FS = 0x1c;

    /**
     * Milliseconds that `transact` waits for the ACK after sending a request.
     */
    public static final int TIMER_1 = 5000;
    public static final int TIMER_2 = 60000;
    /**
     * Milliseconds allowed between bytes of one frame, and the poll interval used by `transact`.
     */
    public static final int TIMER_CHAR = 100;

    /**
     * Charset used for text tag values, both when encoding and when decoding them.
     */
    public static final Charset STR_CHARSET = Charset.forName("cp1251");

    private Logger logger = LoggerFactory.getLogger(getClass());

    private SerialPort port;

    public OmniTransport(SerialPort port) {
        this.port = port;
    }

    /**
     * Writes the length-prefixed frame from `toBytes` in a single write; an `IOException` is
     * logged and rethrown as `OmniException`.
     */
    public synchronized void send(OmniMessage message) throws OmniException {
        try {
            OutputStream os = port.getOutputStream();
            InputStream is = port.getInputStream();

            logger.debug("OMNI <- {}", message);

            byte[] sendData = message.toBytes();

            logger.trace("OMNI <- (RAW) {}", SerialDevice.createDumpString(sendData));

            os.write(sendData);
        } catch (IOException e) {
            logger.warn("I/O exception while sending message", e);
            throw new OmniException("Port error");
        }
    }

    /**
     * Reads one frame: the first byte waits up to `timeout`, and every later byte waits up to
     * `TIMER_CHAR`. Returns null only when the first byte never arrives; a frame that stops
     * partway throws. Example: bytes 00 01 06 give len 1, payload {06}, and parse returns
     * `OmniMessage.ACK`.
     */
    public synchronized OmniMessage receive(int timeout) throws IOException, OmniException {
        ByteArrayOutputStream traceBuf = new ByteArrayOutputStream();
        byte[] result;

        try {
            port.enableReceiveTimeout(timeout);

            InputStream is = port.getInputStream();
            //Сначала читаем длину сообщения
            int b = is.read();
            // The code treats -1 as a read timeout, meaning no frame has started.
            if (b == -1) return null; //Нет сообщения
            traceBuf.write(b);
            // High length byte; with a low byte of 0x2C, a first byte of 0x01 gives len 0x012C =
            // 300.
            int len = b << 8;

            // Once a frame has started, the rest must follow quickly, so the timeout shrinks to
            // the per-character limit.
            port.enableReceiveTimeout(TIMER_CHAR);
            if ((b = is.read()) == -1) throw new OmniException("Message length is not received");
            traceBuf.write(b);
            len |= b;

            result = new byte[len];

            for (int i = 0; i < len; i++) {
                b = is.read();
                if (b == -1) throw new OmniException("Timed out while reading " + i + "th byte of " + len);
                traceBuf.write(b);
                result[i] = (byte)b;
            }
        } catch (UnsupportedCommOperationException e) {
            throw new IOException(e);
        } finally {
            if (traceBuf.size() > 0) {
                logger.trace("OMNI -> (RAW) {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
            }
        }

        // Parsing a zero-length frame throws here.
        OmniMessage msg = OmniMessage.parse(result);

        logger.trace("OMNI -> {}", msg);

        return msg;
    }

    /**
     * Discards bytes already buffered on the port, so stale data is not taken as the reply to the
     * next request.
     */
    public void readOutJunk() throws IOException {
        InputStream is = port.getInputStream();
        ByteArrayOutputStream bufJunk = new ByteArrayOutputStream();

        while (is.available() > 0) {
            bufJunk.write(is.read());
        }

        if (bufJunk.size() > 0) {
            logger.trace("OMNI -> (JUNK) {}", SerialDevice.createDumpString(bufJunk.toByteArray()));
        }
    }

    /**
     * Returns the device's tagged reply, or null if no reply arrives within `timeout` after the
     * ACK. The reply is ACKed before it is returned.
     */
    public TaggedMessage transact(OmniMessage request, int timeout) throws IOException, OmniException, InterruptedException {
        readOutJunk();
        send(request);
        //Ожидаем в течение TIMER_1 ответ
        long start = System.currentTimeMillis();
        OmniMessage response = null;

        // Polls in short `receive` calls rather than one long read, so thread interrupts are
        // noticed about every `TIMER_CHAR` ms.
        while (System.currentTimeMillis() - start < TIMER_1) {
            response = receive(TIMER_CHAR);
            if (response != null) break;
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        }

        if (response == null) {
            throw new OmniException("No ACK reply");
        }

        // An identity comparison works because `parse` returns the registered singleton for every
        // single-byte code.
        if (response != OmniMessage.ACK) {
            send(OmniMessage.EOT);
            throw new OmniException("Unexpected response (ACK expected)");
        }

        // The second phase starts only after the ACK, and its budget of `timeout` ms is separate
        // from `TIMER_1`.
        start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeout) {
            response = receive(TIMER_CHAR);
            if (response != null) break;
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        }

        if (response == null) {
            return null;
        }

        if (response instanceof TaggedMessage) {
            send(OmniMessage.ACK);
            return (TaggedMessage)response;
        }

        // Any non-tagged reply is refused with EOT before the exception is thrown.
        send(OmniMessage.EOT);

        if (response == OmniMessage.EOT) {
            // A distinct exception type lets callers tell apart a device that ended the exchange
            // with EOT.
            throw new OmniException.EOTReceived();
        } else {
            throw new OmniException("Unexpected response");
        }
    }

    /**
     * Base frame type. It holds the payload without the length prefix, and `parse` turns a
     * received payload into the matching subtype.
     */
    public static class OmniMessage {
        protected byte[] data;

        public static final SimpleMessage EOT = new SimpleMessage(B_EOT);
        public static final SimpleMessage ACK = new SimpleMessage(B_ACK);
        public static final SimpleMessage DC2 = new SimpleMessage(B_DC2);
        public static final SimpleMessage DC4 = new SimpleMessage(B_DC4);
        public static final SimpleMessage SUB = new SimpleMessage(B_SUB);
        public static final SimpleMessage SYN = new SimpleMessage(B_SYN);
        public static final SimpleMessage CANCEL = new SimpleMessage(B_CANCEL);

        protected OmniMessage(int b) {
            data = new byte[] { (byte)b };
        }

        protected OmniMessage(byte[] data) {
            this.data = data;
        }

        /**
         * Prepends the length as two bytes, high byte first, so payloads longer than 65535 bytes
         * lose their upper length bits.
         */
        public byte[] toBytes() {
            byte[] result = new byte[data.length + 2];
            result[0] = (byte)(data.length >> 8);
            result[1] = (byte)(data.length);
            System.arraycopy(data, 0, result, 2, data.length);
            return result;
        }

        public static OmniMessage parse(byte[] data) throws OmniException {
            if (data.length == 0) {
                throw new OmniException("Zero length message");
            } else if (data.length == 1) {
                // Masks the byte so that the lookup key matches the non-negative ints used to
                // register the constants.
                SimpleMessage msg = SimpleMessage.get(data[0] & 255);
                if (msg == null) {
                    throw new OmniException("Unknown single byte message: " + HexUtils.toHex(data));
                }
                return msg;
            } else {
                if (data[0] != B_STX) {
                    throw new OmniException("Multiple bytes message must start with STX");
                }
                return new TaggedMessage(data);
            }
        }
    }

    public static class SimpleMessage extends OmniMessage {
        /**
         * Filled by the constructor, so lookups find only the codes created as constants in
         * `OmniMessage`.
         */
        private static Map<Integer, SimpleMessage> instances = new HashMap<>();

        private SimpleMessage(int b) {
            super(b);
            instances.put(b, this);
        }

        public static SimpleMessage get(int b) {
            return instances.get(b);
        }

        @Override
        public String toString() {
            // Byte values are compared against int constants; this matches because every code
            // listed is below 0x80.
            switch (data[0]) {
                case B_EOT:
                    return "EOT (04)";
                case B_ACK:
                    return "ACK (06)";
                case B_BEL:
                    return "BEL (07)";
                case B_DC2:
                    return "DC2 (12)";
                case B_DC4:
                    return "DC4 (14)";
                case B_SYN:
                    return "SYN (16)";
                case B_CANCEL:
                    return "CANCEL (18)";
                case B_SUB:
                    return "SUB (1A)";
                default:
                    return "Unknown (" + HexUtils.toHex(data) + ")";
            }
        }
    }

    public static class TaggedMessage extends OmniMessage {
        /**
         * Tag name mapped to raw value bytes; a name repeated in one message keeps its last value.
         */
        private Map<String, byte[]> tags = new HashMap<>();

        private TaggedMessage(byte[] data) throws OmniException {
            super(data);

            //Парсим за одну прогулку
            int pos = 1;

            // Index 0 is STX, which `parse` has already checked, so the scan starts at 1.
            while (pos < data.length) {
                //Пропускаем FS
                if (data[pos] == FS) {
                    pos++;
                    continue;
                }

                // The tag name runs up to the next '=' and is built one code point per byte.
                StringBuilder tagId = new StringBuilder();
                while (pos < data.length && data[pos] != '=') {
                    tagId.appendCodePoint(data[pos] & 0xff);
                    pos++;
                }

                // Reaching the end without '=' means a name has no value.
                if (pos == data.length) {
                    throw new OmniException("Not enough data in the message");
                }

                pos++;

                byte[] tagValue;
                // A name such as "K:3" marks a binary value of exactly 3 bytes, which may contain
                // FS or '='; the stored name is then "K".
                int nSemiColon = tagId.indexOf(":");
                if (nSemiColon != -1) {
                    //Бинарное значение: длина указана в имени тега после ':'
                    int len;

                    try {
                        // `NumberFormatException` is a subclass of `IllegalArgumentException`, so
                        // a non-numeric length is caught here.
                        len = Integer.parseInt(tagId.substring(nSemiColon + 1));
                    } catch (IllegalArgumentException e) {
                        throw new OmniException("Incorrect binary tag length: " + tagId);
                    }

                    if (data.length < pos + len) {
                        throw new OmniException("Non enough data in binary tag '" + tagId + "' value");
                    }

                    tagValue = Arrays.copyOfRange(data, pos, pos + len);
                    tagId.delete(nSemiColon, tagId.length());
                    pos += len;

                    // A binary value must be followed by FS or by the end of the data.
                    if (pos != data.length && data[pos] != FS) {
                        throw new OmniException("Binary value doesn't end with FS");
                    }
                } else {
                    // A text value runs up to the next FS or the end of the data and may be empty.
                    int end = pos;
                    while (end < data.length && data[end] != FS) end++;
                    tagValue = Arrays.copyOfRange(data, pos, end);
                    pos = end;
                }

                tags.put(tagId.toString(), tagValue);
            }
        }

        /**
         * Starts an outgoing message whose payload is just STX; `addTag` then appends to it.
         */
        public TaggedMessage() {
            super(new byte[] { OmniTransport.B_STX });
        }

        public String getStringValue(String tag) {
            if (!tags.containsKey(tag)) {
                return null;
            } else {
                return new String(tags.get(tag), STR_CHARSET);
            }
        }

        public Long getLongValue(String tag) {
            if (!tags.containsKey(tag)) {
                return null;
            } else {
                // Decodes with the platform default charset and throws `NumberFormatException` for
                // non-digits.
                return Long.parseLong(new String(tags.get(tag)));
            }
        }

        public byte[] getBinaryValue(String tag) {
            return tags.get(tag);
        }

        /**
         * Appends "tag=value" plus FS to the payload, so adding "A" = "1" to a new message gives
         * STX 'A' '=' '1' FS. A duplicate name is rejected.
         */
        public void addTag(String tag, String value) {
            if (tags.containsKey(tag)) {
                throw new IllegalArgumentException("Tag " + tag + " already exists");
            }
            tags.put(tag, value.getBytes(STR_CHARSET));
            addDataTag(tag, value.getBytes(STR_CHARSET));
        }

        public void addTag(String tag, byte[] value) {
            if (tags.containsKey(tag)) {
                throw new IllegalArgumentException("Tag " + tag + " already exists");
            }
            tags.put(tag, value);
            // Binary values get the ":length" suffix that the parsing constructor uses to read
            // them back.
            addDataTag(tag + ":" + value.length, value);
        }

        /**
         * Builds a new array holding the old payload followed by the name, '=', the value and a
         * trailing FS, then replaces `data`.
         */
        private void addDataTag(String tag, byte[] value) {
            byte[] newData = new byte[data.length + tag.length() + 1 + value.length + 1];
            System.arraycopy(data, 0, newData, 0, data.length);

            byte[] bTag = tag.getBytes();
            System.arraycopy(bTag, 0, newData, data.length, bTag.length);
            newData[data.length + bTag.length] = '=';
            System.arraycopy(value, 0, newData, data.length + bTag.length + 1, value.length);
            newData[newData.length - 1] = FS;

            data = newData;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            // Entries are listed in `HashMap` order, with values in hex.
            for (Map.Entry<String, byte[]> e : tags.entrySet()) {
                if (result.length() > 0) {
                    result.append(", ");
                }

                result.append(e.getKey()).append("=").append(HexUtils.toHex(e.getValue()));
            }

            return result.toString();
        }
    }

    public static class OmniException extends Exception {
        public OmniException(String message) {
            super(message);
        }

        public static class EOTReceived extends OmniException {
            public EOTReceived() {
                super("EOT received");
            }
        }
    }
}
