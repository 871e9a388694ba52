/*
 * Implements a framed serial protocol for a printer. A request is announced with ENQ, sent as an
 * STX…ETX frame with DLE escaping and an XOR checksum, acknowledged with ACK and closed with EOT;
 * the device then announces and sends its reply the same way. sendMessage drives the full exchange
 * while holding a port lock. An optional daemon thread polls the port for messages the device
 * starts on its own and hands them to a receiver. Both paths share the port streams, readPacket
 * and the lock, so only one exchange uses the line at a time. Static helpers convert numbers,
 * money and text into packed BCD and fixed-width cp866 fields and back.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Currency;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtolV2Transport implements AtolTransport {

    protected Logger logger = LoggerFactory.getLogger(getClass());
    public static Charset CP_866 = Charset.forName("cp866");

    /**
     * Attempt limits: outer ENQ handshakes per sendMessage, frame resends awaiting ACK, and reads
     * of a reply frame after checksum errors.
     */
    private static final int ENQ_RETRIES = 3;
    private static final int SEND_RETRIES = 5;
    private static final int RECEIVE_RETRIES = 5;

    /**
     * Milliseconds; set as the port receive timeout, so each single-byte read gives up after this
     * long with no data, and also the unit that turns a command timeout into a count of ENQ waits.
     */
    private static final int ENQ_TIMEOUT = 500;
    private static final int ACK_TIMEOUT = 500;
    private static final int DATA_TIMEOUT = 2000;
    private static final int DATA_FRAME_TIMEOUT = 500;
    private static final int EOT_TIMEOUT = 500;

    private SerialPort port;
    /**
     * Password as packed BCD, put right after STX in each outgoing frame while writePassword is
     * true, which the constructor always sets.
     */
    private byte[] password;
    private boolean writePassword;
    /**
     * Held by sendMessage for a whole exchange and tried without waiting by the background reader,
     * so the two never interleave bytes on the line.
     */
    private Lock portLock = new ReentrantLock();

    /**
     * Null until startReader and again after stopReader.
     */
    private BackgroundReader reader;

    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Run once the request frame is acknowledged and EOT sent, just before waiting for the reply;
     * only reached when a response is needed.
     */
    public interface SendHandler {
        void messageSent();
    }

    public AtolV2Transport(SerialPort port, int password) throws IOException {
        this.port = port;
        this.inputStream = port.getInputStream();
        this.outputStream = port.getOutputStream();
        // Two BCD bytes keep the last four decimal digits; 30 becomes {0x00, 0x30}.
        this.password = AtolV2Transport.longToBCD(password, 2);
        this.writePassword = true;
        try {
            // The code treats -1 from read() as this timeout expiring; if the driver rejects the
            // setting the exception is ignored.
            port.enableReceiveTimeout(ENQ_TIMEOUT);
        } catch (UnsupportedCommOperationException e) {
            //ignore
        }
    }

    private AtolTransport.MessageReceiver messageReceiver;

    @Override
    public void startReader(MessageReceiver receiver) {
        // Set before the thread starts, since the thread reads it after each received message.
        messageReceiver = receiver;
        reader = new BackgroundReader();
        reader.start();
    }

    @Override
    public void stopReader() {
        // Interrupting wakes the thread from its 100 ms sleep or ends its loop check;
        // messageReceiver stays set.
        if (reader != null && reader.isAlive()) {
            reader.interrupt();
            reader = null;
        }
    }


    /**
     * Byte stuffing: ETX (0x03) and DLE (0x10) are sent as DLE followed by the byte, so the
     * receiver never mistakes data for the frame end; STX is not escaped.
     */
    protected void doWrite(ByteArrayOutputStream buf, byte b) {
        if (b == (byte) 0x3 || b == (byte) 0x10) {
            buf.write(0x10);
        }
        buf.write(b);
    }

    protected void doWrite(ByteArrayOutputStream buf, byte[] data) {
        for (byte b : data) {
            doWrite(buf, b);
        }
    }

    /**
     * Frame layout is STX, password, command, data, ETX, LRC; password 30 and command 0x45 with no
     * data give 02 00 30 45 03 76.
     */
    protected void writePacket(int command, byte[] data) throws IOException {
        OutputStream out = port.getOutputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // STX passes through doWrite unescaped and sits in buf, so the LRC below must cancel it.
        doWrite(buf, (byte) 0x2);
        if (writePassword) doWrite(buf, password);
        doWrite(buf, (byte) command);
        doWrite(buf, data);
        // ETX is written raw because it marks the real end of the frame.
        buf.write(0x3);
        // Starting at 0x02 cancels the STX in buf, so the LRC is the XOR of every byte after STX
        // up to and including ETX, escapes included; in the example 0x00^0x30^0x45^0x03 = 0x76.
        // readPacket checks the same span.
        int lrc = 0x2;
        for (byte b : buf.toByteArray()) {
            lrc ^= b & 0xff;
        }
        buf.write(lrc & 0xff);
        out.write(buf.toByteArray());
        logger.trace("ATOL <- {}", SerialDevice.createDumpString(buf.toByteArray()));
    }

    /**
     * Has no effect in this transport.
     */
    @Override
    public void reset()
            throws IOException {
    }

    @Override
    public AtolTransport.Message sendMessage(AtolTransport.Message message)
            throws IOException {
        // Waits for the device's reply by default.
        return this.sendMessage(message, true);
    }

    @Override
    public AtolTransport.Message sendMessage(AtolTransport.Message message, boolean needResponse)
            throws IOException {
        return this.sendMessage(message, needResponse, null);
    }

    /**
     * Returns the reply frame, or null when needResponse is false or the thread is interrupted;
     * the finally block releases the lock on every exit.
     */
    public AtolTransport.Message sendMessage(AtolTransport.Message message, boolean needResponse, SendHandler handler) throws IOException {
        try {
            // Waits up to five seconds for an exchange in progress, including one in the
            // background reader, to finish.
            if (!portLock.tryLock(5, TimeUnit.SECONDS)) {
                throw new IOException("Printer is locked");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
        try {
            // Each pass is one full attempt: ENQ handshake, frame send, EOT and reply. A reply
            // timeout or too many bad reply checksums comes back here and resends the whole
            // request, until ENQ_RETRIES passes are used.
            enqLoop:
            for (int i = 0; i < ENQ_RETRIES; ++i) {
                // Leftover bytes from an earlier exchange would be read as the answer to ENQ, so
                // they are drained and NAK (21) is sent first.
                if (inputStream.available() > 0) {
                    logger.trace("ATOL <- NAK (input buffer not empty: {} bytes", inputStream.available());
                    while (inputStream.available() > 0) {
                        inputStream.read();
                    }
                    outputStream.write(21);
                }
                logger.trace("ATOL <- ENQ");
                // ENQ (5); the device must answer ACK (6) within the receive timeout.
                outputStream.write(5);
                int b = inputStream.read();
                if (b == -1) {
                    Thread.sleep(500);
                    continue;
                }
                logger.trace("ATOL -> {}", SerialDevice.getByteLiteral(b));
                if (b != 6) {
                    continue;
                }
                int m;
                // Resends the same frame while the device answers with something other than ACK;
                // after SEND_RETRIES such answers m reaches 0 and the exchange fails without
                // further ENQ attempts.
                for (m = SEND_RETRIES; m > 0; --m) {
                    writePacket(message.getCommand(), message.getData());
                    b = inputStream.read();
                    if (b == -1) {
                        // No answer at all: start over with a new ENQ
                        Thread.sleep(500);
                        continue enqLoop;
                    }
                    logger.trace("ATOL -> {}", SerialDevice.getByteLiteral(b));
                    if (b != 6) {
                        continue;
                    }
                    break;
                }
                // m is 0 only when the loop ran out; a break leaves it positive.
                if (m == 0) {
                    throw new IOException("Error transmitting message to printer - no ACK response");
                }

                logger.trace("ATOL <- EOT");
                // EOT (4) ends the send phase; without a needed response the method returns and
                // the lock is released.
                outputStream.write(4);
                if (!needResponse) return null;

                if (handler != null) handler.messageSent();

                try {
                    // Wait for the device to announce its response with ENQ
                    int lrcRetries = RECEIVE_RETRIES;
                    // Each read waits ENQ_TIMEOUT, so this is the number of empty reads that fill
                    // the command's time budget: the default 5000 ms gives 10 reads, 120000 ms
                    // gives 240.
                    int enqRetries = getCommandTimeout(message.getCommand()) / ENQ_TIMEOUT;
                    if (enqRetries < 1) enqRetries = 1;
                    while (enqRetries > 0) {
                        // Only timeouts count against the budget; any byte other than ENQ is
                        // answered with NAK and waiting goes on.
                        if ((b = inputStream.read()) == 5) break;
                        if (b == -1) {
                            --enqRetries;
                            continue;
                        }
                        logger.trace("ATOL -> {}", SerialDevice.getByteLiteral(b));
                        logger.trace("ATOL <- NAK");
                        outputStream.write(21);
                    }
                    // Reaches 0 only when the budget ran out; a received ENQ breaks out with it
                    // still positive.
                    if (enqRetries == 0) {
                        throw new DeviceNotRespondingException("No ENQ response in " + port.getReceiveTimeout() + " msecs");
                    }
                    logger.trace("ATOL -> {}", SerialDevice.getByteLiteral(b));
                    logger.trace("ATOL <- ACK");
                    // ACK invites the device to send its frame.
                    outputStream.write(6);

                    // A bad checksum is answered with NAK so the device resends, up to
                    // RECEIVE_RETRIES times; a timeout inside readPacket goes to the catch below
                    // instead.
                    while (lrcRetries > 0) {
                        try {
                            AtolTransport.Message result = readPacket();
                            logger.trace("ATOL <- ACK");
                            outputStream.write(6);
                            // Remove EOT from buffer
                            b = inputStream.read();
                            logger.trace("ATOL -> {}", SerialDevice.getByteLiteral(b));
                            return result;
                        } catch (IncorrectChecksumException e) {
                            logger.debug("ATOL error", e);
                            logger.trace("ATOL <- NAK");
                            outputStream.write(21);
                            --lrcRetries;
                        }
                    }
                    logger.debug("ATOL: Retries exceeded while receiving a message");
                    // Falls back to the outer loop, which resends the whole request.
                    continue;
                } catch (DeviceNotRespondingException e) {
                    logger.debug("ATOL timed out while receiving response");
                    continue;
                }
            }
        } catch (UnsupportedCommOperationException e) {
            // Only readPacket declares this exception here; it is rethrown as an IOException.
            throw new IOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Interruption during a sleep restores the flag and returns null instead of throwing.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            portLock.unlock();
        }
        // Reached after all ENQ_RETRIES passes failed.
        throw new DeviceNotRespondingException("Retries exceeded");
    }

    /**
     * Milliseconds the device may take to start its reply for the given command code; codes not
     * listed get 5000.
     */
    protected int getCommandTimeout(int command) {
        switch (command) {
            case 0x5a:
            case 0x62:
            case 0x91:
            case 0xa6:
                return 50000;
            case 0x4a:
            case 0x8d:
            case 0x8e:
            case 0xa7:
                return 20000;
            case 0xa8:
            case 0xa9:
            case 0xaa:
            case 0xab:
            case 0xac:
            case 0xad:
                return 120000;
            case 0x6b:
                return 10000;
            default:
                return 5000;
        }
    }

    /**
     * Reads one frame byte by byte, each read bounded by the receive timeout; any timeout throws
     * DeviceNotRespondingException and an LRC mismatch throws IncorrectChecksumException.
     */
    protected AtolTransport.Message readPacket()
            throws IOException, UnsupportedCommOperationException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
        boolean masked = false;
        try {
            // This first byte is stored for the dump but neither checked nor included in the LRC,
            // matching writePacket.
            int b = inputStream.read(); // STX
            if (b == -1) throw new DeviceNotRespondingException("Timeout while waiting for STX");
            buf.write(b);
            {
                int lrc = 0;
                boolean etxReceived = false;
                while (true) {
                    b = inputStream.read();
                    if (b == -1) throw new DeviceNotRespondingException("Timeout while receiving message");
                    // ETX and DLE escape bytes are folded into the LRC too, the same span the
                    // sender covers.
                    lrc ^= (b & 0xff);
                    buf.write(b);
                    // An 0x03 right after a DLE is data; only an unescaped one ends the frame, and
                    // the byte after it is the LRC.
                    if (!masked && b == 0x03) {
                        b = inputStream.read();
                        if (b == -1) throw new DeviceNotRespondingException("Timeout while receiving lrc");
                        buf.write(b);
                        if ((lrc & 0xff) != (b & 0xff)) {
                            throw new IncorrectChecksumException(String.format(
                                    "Incorrect checksum. Expected: %02xH, received %02xH", lrc & 0xff, b & 0xff));
                        }
                        break;
                    }
                    // A DLE that is not itself escaped sets masked and is dropped; the following
                    // byte clears masked and is kept, so DLE 0x10 yields a single 0x10 in msgBuf.
                    masked = !masked && (b == 0x10);
                    if (!masked) msgBuf.write(b);
                }
            }
        } finally {
            // The dump is logged even when the frame fails.
            logger.trace("ATOL -> {}", SerialDevice.createDumpString(buf.toByteArray()));
        }
        byte[] msgBufArray = msgBuf.toByteArray();
        // msgBuf holds the unescaped payload without STX, ETX or LRC; its first byte becomes the
        // message command and the whole payload, that byte included, its data.
        return new AtolTransport.Message(msgBufArray[0] & 0xff, new byte[][]{msgBufArray});
    }

    /**
     * Daemon thread, so it does not keep the JVM alive.
     */
    private class BackgroundReader extends Thread {
        public BackgroundReader() {
            super();
            setDaemon(true);
            setName("ATOL background reader");
        }

        /**
         * Called after an ENQ from the device was seen: ACK, then up to RECEIVE_RETRIES reads with
         * NAK after each bad checksum. A timeout gives NAK and null at once; null also when every
         * retry fails.
         */
        private AtolTransport.Message receive() throws IOException {
            outputStream.write(6);
            logger.trace("ATOL <- ACK");
            for (int i = 0; i < RECEIVE_RETRIES; ++i) {
                try {
                    AtolTransport.Message msg = readPacket();
                    logger.trace("ATOL <- ACK");
                    outputStream.write(6);
                    // Consumes the trailing EOT, as sendMessage does.
                    int b = inputStream.read();
                    logger.trace("ATOL -> {}", SerialDevice.getByteLiteral(b));
                    return msg;
                } catch (IncorrectChecksumException e) {
                    logger.debug("ATOL error", e);
                    logger.trace("ATOL <- NAK");
                    outputStream.write(21);
                } catch (DeviceNotRespondingException | UnsupportedCommOperationException e) {
                    logger.trace("ATOL <- NAK");
                    outputStream.write(21);
                    return null;
                }
            }
            return null;
        }

        /**
         * Polls every 100 ms; tryLock does not wait, so a running sendMessage is left alone and
         * the check repeats next round.
         */
        public void run() {
            try {
                while (!isInterrupted()) {
                    AtolTransport.Message receivedMessage = null;
                    if (portLock.tryLock()) {
                        try {
                            if (inputStream.available() > 0) {
                                boolean hasENQ = false;
                                // Every pending byte is consumed; an ENQ anywhere among them means
                                // the device wants to send.
                                while (inputStream.available() > 0) {
                                    int b = inputStream.read();
                                    if (b == 0x5) hasENQ = true;
                                    logger.trace("ATOL -> {}", SerialDevice.getByteLiteral(b));
                                }
                                if (hasENQ) {
                                    receivedMessage = receive();
                                }
                            }
                        } catch (IOException e) {
                            //ignore
                        } finally {
                            portLock.unlock();
                        }
                    }
                    // The receiver runs after unlocking, so the port is free while it works.
                    if (receivedMessage != null && messageReceiver != null) {
                        messageReceiver.messageReceived(receivedMessage);
                    }
                    // An InterruptedException from this sleep ends the thread.
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                //exit
            }
        }
    }


    /**
     * Packed BCD, most significant byte first, two digits per byte; digits beyond 2*bytes are
     * dropped. 1234 in 2 bytes: i=1 takes 34 giving 0x34, value becomes 12, i=0 gives 0x12, so
     * {0x12, 0x34}.
     */
    public static byte[] longToBCD(long value, int bytes) {
        byte[] result = new byte[bytes];
        for (int i = bytes - 1; i >= 0; --i) {
            result[i] = (byte) ((value / 10) % 10 * 16 + value % 10);
            value /= 100;
        }
        return result;
    }

    /**
     * Scales by the currency's fraction digits and truncates: 12.345 with two digits gives 1234.5,
     * longValue 1234, then {0x00, 0x12, 0x34} in 3 bytes.
     */
    public static byte[] moneyToBCD(BigDecimal value, Currency currency, int bytes) {
        long l = value.multiply(
                BigDecimal.valueOf((int) Math.pow(10, currency.getDefaultFractionDigits())))
                .longValue();
        return longToBCD(l, bytes);
    }

    /**
     * Cuts or pads with spaces to exactly length characters; cp866 uses one byte per character, so
     * the result is length bytes.
     */
    public static byte[] stringToField(String s, int length) {
        if (s.length() > length) {
            s = s.substring(0, length);
        }
        while (s.length() < length) {
            s = s + " ";
        }
        return s.getBytes(AtolV2Transport.CP_866);
    }

    /**
     * Two digits per byte, high nibble first, leading zeros kept: {0x00, 0x30} gives "0030".
     */
    public static String bcdToString(byte[] data) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            res.append((data[i] & 0xff) >> 4);
            res.append(data[i] & 0xf);
        }
        return res.toString();
    }

    /**
     * Reads the digits in the same order as bcdToString, as a number: {0x12, 0x34} gives 1234, and
     * an empty array gives 0.
     */
    public static Integer bcdToInt(byte[] data) {
        int result = 0;
        for (int i = 0; i < data.length; i++) {
            result *= 10;
            result += (data[i] & 0xff) >> 4;
            result *= 10;
            result += data[i] & 0xf;
        }
        return result;
    }
}
