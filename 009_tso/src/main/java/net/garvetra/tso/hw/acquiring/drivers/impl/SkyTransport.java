/*
 * Frames JSON-RPC style messages as BER-TLV container chunks over a serial port, and rebuilds
 * incoming chunks into messages. sendMessage turns a Message into JSON with Gson, cuts its UTF-8
 * bytes into chunks of up to 70 bytes and queues each encoded container. The reader thread started
 * by startReader empties that queue onto the port, reads the bytes that are waiting, parses
 * complete TLVs and passes each one to processTag. processTag gathers chunk data until the last
 * chunk, then gives the parsed Message to the MessageReceiver. Only the reader thread writes to
 * the port, so queued chunks go out only after startReader is called.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.utils.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkyTransport {
    protected Logger logger = LoggerFactory.getLogger(getClass());
    private static final Charset UTF = Charset.forName("UTF8");
    /**
     * Payload bytes per chunk; a 150-byte JSON becomes chunks of 70, 70 and 10 bytes.
     */
    private static final int MAX_CHUNK_SIZE = 70;
    /**
     * Each container holds a chunk number, a chunk total and a data tag, and sendMessage always
     * uses the plain data tag.
     */
    public static final int TAG_CONTAINER = 0x3F6E;
    public static final int TAG_CHUNK_NO = 0x1F8443;
    public static final int TAG_CHUNKS_TOTAL = 0x1F8444;
    public static final int TAG_PLAIN_DATA = 0x1F8400;
    public static final int TAG_ENCRYPTED_DATA = 0x1F8401;

    private SerialPort port;
    private MessageReceiver receiver;
    private ReceiverThread receiverThread;
    /**
     * getAndIncrement hands out 1, 2, 3 and so on, so each id assigned automatically differs from
     * the others even across threads.
     */
    private AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * Encoded chunks wait here until the reader thread writes them; sendMessage itself never
     * touches the output stream.
     */
    private BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Read once, from the system property debug.skypos; when true, raw bytes in hex and tag dumps
     * are logged at trace level.
     */
    public boolean verboseTrace = Boolean.parseBoolean(System.getProperty("debug.skypos", "false"));
    /**
     * Set by stopReader and checked by the receiver loop before each pass.
     */
    private boolean stopping;


    /**
     * enableReceiveTimeout(10) keeps reads from blocking for long, which lets the reader thread
     * switch between sending and receiving; if the port does not support it, the error is rethrown
     * as IOException.
     */
    public SkyTransport(SerialPort port) throws IOException {
        this.port = port;
        inputStream = port.getInputStream();
        outputStream = port.getOutputStream();
        try {
            port.enableReceiveTimeout(10);
        } catch (UnsupportedCommOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Each call stores the receiver and starts a new thread; that thread owns the port from then
     * on and closes it when it ends.
     */
    public void startReader(MessageReceiver receiver) {
        logger.debug("SkyPOS: Starting message receiver...");
        this.receiver = receiver;
        receiverThread = new ReceiverThread();
        receiverThread.start();
    }

    /**
     * Does nothing when no thread is running; otherwise it sets the flag, interrupts the thread,
     * waits up to 2 seconds, and restores this thread's interrupt status if that wait is
     * interrupted.
     */
    public void stopReader() {
        logger.debug("SkyPOS: Stopping message receiver...");
        if (receiverThread == null || !receiverThread.isAlive()) return;
        stopping = true;
        receiverThread.interrupt();
        try {
            receiverThread.join(2000);
            if (receiverThread.isAlive()) {
                logger.warn("SkyPOS: Couldn't message receiver");
            }
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Fills in an id only when the caller left it null, and this changes the caller's Message
     * object.
     */
    public void sendMessage(Message message) {
        if (message.getId() == null) {
            message.setId(Integer.toString(idCounter.getAndIncrement()));
        }
        Gson gson = new Gson();
        String msg = gson.toJson(message);
        logger.trace("SKY <- (json) {}", msg);
        byte[] msgData = msg.getBytes(UTF);
        // The JSON is split into numbered chunks, each wrapped in its own container tag
        int chunks = msgData.length / MAX_CHUNK_SIZE;
        // Division that rounds up: 141 bytes gives 141 / 70 = 2 with 1 byte left, so 3 chunks.
        if (msgData.length % MAX_CHUNK_SIZE > 0) chunks += 1;
        for (int i = 0; i < chunks; i++) {
            // Chunk numbers start at 1; the slice end is capped by Math.min, so for 141 bytes the
            // third chunk covers just byte 140.
            BerTLV tag = new BerTLV.ComplexTag(
                    TAG_CONTAINER,
                    new BerTLV.SimpleTag(TAG_CHUNK_NO, i + 1),
                    new BerTLV.SimpleTag(TAG_CHUNKS_TOTAL, chunks),
                    new BerTLV.SimpleTag(TAG_PLAIN_DATA, Arrays.copyOfRange(msgData,  i * MAX_CHUNK_SIZE, Math.min((i + 1) * MAX_CHUNK_SIZE, msgData.length)))
            );
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            tag.encode(buf);
            byte[] bytes = buf.toByteArray();
            if (verboseTrace) {
                logger.trace("SKY <- {}", HexUtils.toHex(bytes));
            }
            sendQueue.add(bytes);
        }
    }

    /**
     * Gson maps the fields by name to id, method, jsonrpc, error, params and result; jsonrpc is
     * "2.0" unless incoming JSON sets it, and params is left as whatever Gson builds for an Object
     * field.
     */
    public static class Message {

        public static class Currency {
            @SerializedName("Code")
            private int code;
            @SerializedName("Name")
            private String name;
            @SerializedName("Exp")
            private int exp;

            public Currency(int code, String name, int exp) {
                this.code = code;
                this.name = name;
                this.exp = exp;
            }
        }

        public static class Error {
            private int code;
            private String message;

            public int getCode() {
                return code;
            }

            public void setCode(int code) {
                this.code = code;
            }

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }
        }

        private String id;
        private String method;
        private String jsonrpc = "2.0";
        private Error error;
        private Object params;
        private String result;

        public Message() {
        }

        public Message(String method) {
            this.method = method;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getJsonrpc() {
            return jsonrpc;
        }

        public void setParams(Object params) {
            this.params = params;
        }

        /**
         * Returns params only when it is a plain string, and null for a map or anything else.
         */
        public String getParam() {
            if (params instanceof String) return (String) params;
            return null;
        }

        /**
         * Returns null when params is not a map; the value is cast to String.
         */
        public String getParam(String key) {
            if (!(params instanceof Map)) return null;
            return (String) ((Map) params).get(key);
        }

        /**
         * Returns 0 when params is not a map; the value goes through Number because Gson reads
         * JSON numbers in Object fields as Double.
         */
        public int getParamInt(String key) {
            if (!(params instanceof Map)) return 0;
            return ((Number) ((Map) params).get(key)).intValue();
        }

        public boolean hasParams() {
            return params instanceof Map;
        }

        public Error getError() {
            return error;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setError(Error error) {
            this.error = error;
        }
    }

    /**
     * Amounts are sent in minor units as strings: 12.5 in a currency with 2 fraction digits
     * becomes 12.50 after setScale, giving unscaled 1250 and "1250"; setScale with no rounding
     * mode throws ArithmeticException if the amount has more decimals than that.
     */
    public static class SaleMessage extends Message {
        public SaleMessage() {
        }
        public SaleMessage(BigDecimal amount, java.util.Currency currency) {
            super("Transaction");
            Map<String, Object> params = new HashMap<>();
            params.put("Operation", "Purchase");
            params.put("Amount", Long.toString(amount.setScale(currency.getDefaultFractionDigits()).unscaledValue().longValue()));
            params.put("Currency", new Message.Currency(currency.getNumericCode(),currency.getCurrencyCode(), currency.getDefaultFractionDigits()));
            setParams(params);
        }
    }

    public static class RefundMessage extends Message {
        public RefundMessage() {
        }
        /**
         * Both amounts use the same minor-unit conversion, and rrn goes into params unchanged.
         */
        public RefundMessage(String rrn, BigDecimal amount, BigDecimal originalAmount, java.util.Currency currency) {
            super("Transaction");
            Map<String, Object> params = new HashMap<>();
            params.put("Operation", "Refund");
            params.put("Amount", Long.toString(amount.setScale(currency.getDefaultFractionDigits()).unscaledValue().longValue()));
            params.put("Amount original", Long.toString(originalAmount.setScale(currency.getDefaultFractionDigits()).unscaledValue().longValue()));
            params.put("Currency", new Message.Currency(currency.getNumericCode(),currency.getCurrencyCode(), currency.getDefaultFractionDigits()));
            params.put("Rrn", rrn);
            setParams(params);
        }
    }

    public static class PreAuthMessage extends Message {
        public PreAuthMessage() {
        }
        public PreAuthMessage(BigDecimal amount, java.util.Currency currency) {
            super("Transaction");
            Map<String, Object> params = new HashMap<>();
            params.put("Operation", "PreAuth");
            params.put("Amount", Long.toString(amount.setScale(currency.getDefaultFractionDigits()).unscaledValue().longValue()));
            params.put("Currency", new Message.Currency(currency.getNumericCode(),currency.getCurrencyCode(), currency.getDefaultFractionDigits()));
            setParams(params);
        }
    }

    public static class PreAuthConfirmMessage extends Message {
        public PreAuthConfirmMessage() {
        }
        public PreAuthConfirmMessage(String rrn, BigDecimal amount, java.util.Currency currency) {
            super("Transaction");
            Map<String, Object> params = new HashMap<>();
            params.put("Operation", "PreAuthConfirm");
            // Stored as a Boolean, so Gson writes a JSON true and not a string.
            params.put("NoCardRequired", true);
            params.put("Amount", Long.toString(amount.setScale(currency.getDefaultFractionDigits()).unscaledValue().longValue()));
            params.put("Currency", new Message.Currency(currency.getNumericCode(),currency.getCurrencyCode(), currency.getDefaultFractionDigits()));
            params.put("Rrn", rrn);
            setParams(params);
        }
    }

    public static class ReversalLastMessage extends Message {
        public ReversalLastMessage() {
        }
        /**
         * Carries only the currency, with no amount or rrn.
         */
        public ReversalLastMessage(java.util.Currency currency) {
            super("Transaction");
            Map<String, Object> params = new HashMap<>();
            params.put("Operation", "ReversalLast");
            params.put("Currency", new Message.Currency(currency.getNumericCode(),currency.getCurrencyCode(), currency.getDefaultFractionDigits()));
            setParams(params);
        }
    }

    public static class SetDateTimeMessage extends Message {
        public SetDateTimeMessage(LocalDateTime dateTime) {
            super("SetDateTime");
            Map<String, Object> params = new HashMap<>();
            // Two-digit year, month and day, then 24-hour hours, minutes and seconds, each
            // zero-padded to two digits.
            params.put("Date", dateTime.format(DateTimeFormatter.ofPattern("yyMMdd")));
            params.put("Time", dateTime.format(DateTimeFormatter.ofPattern("HHmmss")));
            setParams(params);
        }
    }

    public static class ResultMessage extends Message {
        public ResultMessage(String state) {
            super("Result");
            Map<String, Object> params = new HashMap<>();
            params.put("State", state);
            setParams(params);
        }
    }

    public static class ErrorMessage extends Message {
        public ErrorMessage() {
        }
        /**
         * Sets only the error object and no method, so the JSON has an error field and an id but
         * no method.
         */
        public ErrorMessage(int code, String message) {
            Error e = new Error();
            e.setCode(code);
            e.setMessage(message);
            setError(e);
        }
    }

    /**
     * prevBlock is -1 while no message is in progress; otherwise it holds the number of the last
     * chunk accepted, and blockBuffer holds the data gathered so far.
     */
    private class ReceiverThread extends Thread {
        private int prevBlock = -1;
        private ByteArrayOutputStream blockBuffer = new ByteArrayOutputStream();

        public ReceiverThread() {
            setName("SkyPOS transport");
        }
        
        // Collects the chunks of one message and hands the parsed JSON to the receiver once the last chunk arrives
        private void processTag(BerTLV tag) throws BerTLV.IncorrectTagStructureException {
            try {
                if (verboseTrace) {
                    logger.trace("SKY -> (tags)\n{}", tag.dump());
                }
                // Starting a new message clears any data left from a message that was abandoned.
                if (prevBlock == -1) blockBuffer.reset();
                if (tag.getTagId() != TAG_CONTAINER) throw new BerTLV.IncorrectTagStructureException("Incorrect root tag: " + Integer.toString(tag.getTagId(), 16));
                // A root that is not a ComplexTag, or a child that is not a SimpleTag, throws
                // ClassCastException, which the catch below turns into a structure error.
                BerTLV.SimpleTag tagPart = (BerTLV.SimpleTag) ((BerTLV.ComplexTag) tag).getTag(TAG_CHUNK_NO);
                if (tagPart == null) throw new BerTLV.IncorrectTagStructureException("No " + Integer.toString(TAG_CHUNK_NO, 16) + " (part #) tag");
                BerTLV.SimpleTag tagTotal = (BerTLV.SimpleTag) ((BerTLV.ComplexTag) tag).getTag(TAG_CHUNKS_TOTAL);
                if (tagTotal == null) throw new BerTLV.IncorrectTagStructureException("No " + Integer.toString(TAG_CHUNKS_TOTAL, 16) + " (parts) tag");
                BerTLV.SimpleTag plainData = (BerTLV.SimpleTag) ((BerTLV.ComplexTag) tag).getTag(TAG_PLAIN_DATA);
                BerTLV.SimpleTag encryptedData = (BerTLV.SimpleTag) ((BerTLV.ComplexTag) tag).getTag(TAG_ENCRYPTED_DATA);
                if (plainData == null && encryptedData == null) throw new BerTLV.IncorrectTagStructureException("No neither " + Integer.toString(TAG_PLAIN_DATA, 16) + " nor " + Integer.toString(TAG_ENCRYPTED_DATA, 16) + " (data) tag");
                // With no message in progress, only chunk 1 can start one; a later chunk with no
                // start is logged and dropped.
                if (prevBlock == -1) {
                    if (tagPart.getIntLE() != 1) {
                        logger.trace("Not first block. Message ignored");
                        return;
                    }
                    prevBlock = 0;
                }
                // After chunk 2, only chunk 3 is accepted; any other number throws, and run() then
                // sets prevBlock back to -1.
                if (tagPart.getIntLE() != prevBlock + 1) throw new BerTLV.IncorrectTagStructureException("Missing block #" + (prevBlock + 1) + ". Message ignored");
                blockBuffer.write(plainData.getData());
                prevBlock = tagPart.getIntLE();
                // The message is complete when the chunk number equals the total, for example
                // chunk 3 of 3.
                if (tagPart.getIntLE() == tagTotal.getIntLE()) {
                    String json = new String(blockBuffer.toByteArray(), UTF);
                    logger.trace("SkyPOS -> (json) {}", json);
                    Message parsedMessage = new Gson().fromJson(json, Message.class);
                    // Reset before the callback, so the next container starts a fresh message
                    // whatever the receiver does.
                    prevBlock = -1;
                    if (receiver != null) {
                        receiver.messageReceived(parsedMessage);
                    }
                }
            } catch (BerTLV.IncorrectTagStructureException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.trace("Unexpected exception while parsing tag", ex);
                throw new BerTLV.IncorrectTagStructureException("Unexpected exception: " + ex.getMessage());
            }
        }
    
        @Override
        public void run() {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            logger.trace("SkyPOS: message receiver started");
            try {
                while (!this.isInterrupted() && !stopping) {
                    try {
                        int b, read = 0;
                        trace.reset();
                        Message parsedMessage = null;
                        byte[] output;
                        // Sending comes before reading, so a queued request goes out even when the
                        // device is silent.
                        while ((output = sendQueue.poll()) != null) {
                            outputStream.write(output);
                        }
                        while((b = inputStream.read()) != -1) {
                            if (b == -1) break;
                            buf.write(b);
                            trace.write(b);
                            read++;
                        }
                        if (read != 0) {
                            if (verboseTrace) {
                                logger.trace("SKY -> {}", SerialDevice.createDumpString(trace.toByteArray()));
                            }
                            trace.reset();
                            // Bytes beyond the parsed tag's total length are put back into buf and
                            // parsed on the next turn; with 120 bytes and a 90-byte first tag, 30
                            // bytes remain and the loop runs again.
                            do {
                                try {
                                    byte[] bufBytes = buf.toByteArray();
                                    BerTLV tag = BerTLV.parse(bufBytes);
                                    buf.reset();
                                    if (bufBytes.length > tag.getTotalLength()) {
                                        buf.write(bufBytes, tag.getTotalLength(), bufBytes.length - tag.getTotalLength());
                                    }
                                    processTag(tag);
                                } catch (BerTLV.BufferUnderrunException ignore) {
                                    break;
                                } catch (BerTLV.IncorrectTagStructureException ex) {
                                    logger.trace("SKY -> Incorrect BerTLV structure received: ", ex);
                                    buf.reset();
                                    prevBlock = -1;
                                    break;
                                }
                            } while (buf.size() > 0);
                        }
                    } catch (IOException e) {
                        logger.warn("I/O error in reader thread", e);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignore) {
                            Thread.currentThread().interrupt();
                        }
                        buf.reset();
                    }
                }
            } finally {
                logger.debug("SkyPOS: Closing port {}", port.getName());
                port.close();
                logger.trace("SkyPOS: message receiver stopped");
            }
        }
    }

    /**
     * Called on the reader thread, so slow work in messageReceived delays both sending and
     * reading.
     */
    public interface MessageReceiver {
        void messageReceived(Message message);
    }
}
