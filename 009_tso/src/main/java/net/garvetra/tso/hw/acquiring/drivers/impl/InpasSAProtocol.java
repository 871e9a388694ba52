/*
 * Exchanges framed messages with a payment terminal over a serial port, where each message is a
 * list of tags and each tag is a 1-byte id, a 2-byte little-endian length and its data. A frame is
 * STX, a little-endian body length, the body and a big-endian CRC-16 with polynomial 0x8005.
 * sendMessage discards stale input, writes one frame and waits for ACK or EOT. receiveMessage
 * waits for STX or SOH, reads one frame or a chain of SOH packets glued into one body, ACKs it and
 * skips wait messages. Both methods are synchronized on the instance, so a send and a receive
 * never interleave on the port.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InpasSAProtocol {

    /**
     * Tag id that carries the operation code as decimal text; Message(int), getOperationCode and
     * the wait filter in receiveMessage all read or write it.
     */
    public static final int TAG_OPERATION_CODE = 0x19; // 25

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private SerialPort port;

    /**
     * Milliseconds the port waits for the single reply byte after sendMessage writes a frame.
     */
    private static final int ACK_TIMEOUT = 3000;


    public InpasSAProtocol(SerialPort port) {
        this.port = port;
    }

    /**
     * The caller has already read the start symbol; this reads length, body and CRC and returns
     * only the body, relying on the port's receive timeout to make read return -1.
     */
    private byte[] readSinglePacket(int startSymbol, InputStream in) throws IOException, InpasException {
        byte[] inBuf = null;

        // Assume we already received startSymbol
        ByteArrayOutputStream traceBuf = new ByteArrayOutputStream();
        // The start symbol is put in the buffer because the CRC is computed over it as well.
        traceBuf.write(startSymbol);

        try {
            // Read length
            int lenLo = in.read();
            if(lenLo == -1)
                throw new InpasException("Response length(lo) not received in time");
            traceBuf.write(lenLo);
            int lenHi = in.read();
            if(lenHi == -1)
                throw new InpasException("Response length(hi) not received in time");
            traceBuf.write(lenHi);

            // The length is little-endian: lenLo 0x10 and lenHi 0x01 give 272 body bytes; a length
            // of zero gives an empty body and skips the loop.
            int bodyLength = lenLo | (lenHi << 8);
            inBuf = new byte[bodyLength];
            for (int i = 0; i < inBuf.length; i++) {
                int b = in.read();
                if (b == -1)
                    throw new InpasException("Time out while reading response");
                traceBuf.write(b);
                inBuf[i] = (byte) b;
            }

            // CRC covers start symbol, length and body
            byte[] framed = traceBuf.toByteArray();
            // Computed before the CRC bytes are appended, so the sum covers only the start symbol,
            // length and body.
            int expectedCrc = crc16(framed, 0, framed.length);

            // Read CRC bytes
            int crcHi = in.read();
            if (crcHi == -1)
                throw new InpasException("Time out while reading response CRC");
            traceBuf.write(crcHi);
            int crcLo = in.read();
            if (crcLo == -1)
                throw new InpasException("Time out while reading response CRC");
            traceBuf.write(crcLo);

            // The CRC arrives high byte first, the opposite of the length order, matching what
            // toByteArray writes.
            int receivedCrc = ((crcHi & 0xFF) << 8) | (crcLo & 0xFF);
            if (receivedCrc != expectedCrc)
                throw new InpasException("Response CRC mismatch");
        }
        finally {
            // Logged in finally, so a frame cut short by a timeout or a CRC mismatch still appears
            // in the trace.
            logger.trace("INPAS -> {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
        }

        return inBuf;
    }


    /**
     * Each SOH packet body starts with a 2-byte little-endian header length, then a header in tag
     * form, then a payload fragment; the fragments are concatenated into one body.
     */
    private byte[] readMultiPacked(InputStream in, OutputStream out) throws IOException, InpasException {
        //NB: We assume SOH byte is already read

        // Just glue all data together

        ByteArrayOutputStream gluedBody = new ByteArrayOutputStream();
        while(true) {
            byte[] msgBody = readSinglePacket(SerialDevice.SOH, in);
            if(msgBody.length < 2)
                throw new InpasException("Incorrect header length");
            int headerLenLo = msgBody[0] & 0xFF;
            int headerLenHi = msgBody[1] & 0xFF;
            int headerLen = headerLenLo | (headerLenHi << 8);

            Message header = new Message(Arrays.copyOfRange(msgBody, 2, 2+headerLen));

            // Example: a 20-byte body with headerLen 6 has its header in bytes 2 to 7 and adds 12
            // payload bytes starting at offset 8.
            gluedBody.write(msgBody, headerLen + 2, msgBody.length - headerLen - 2);

            // Acknowledge
            if(header.getTag(0x02) == null)
                throw new InpasException("No tag #2 in header");
            // The first byte of tag 2 is read as an ASCII digit, so '3' gives 3; only 0 ends the
            // loop, and the value is not compared with the number of packets already read.
            int nMsg = header.getTag(0x02).data[0] - '0';

            if(nMsg == 0) {
                // Last packet
                break;
            }

            logger.trace("INPAS <- ACK");
            // Only intermediate packets are ACKed here; receiveMessage ACKs the last one after the
            // whole body has been parsed.
            out.write(SerialDevice.ACK);

            // Waiting for next packet
            int b = in.read();
            if(b == -1)
                throw new InpasException("Timed out while waiting for next packet");
            if(b != SerialDevice.SOH)
                throw new InpasException("SOH expected");
        }

        return gluedBody.toByteArray();
    }


    /**
     * Blocks until a message other than a wait message arrives, the deadline passes or the thread
     * is interrupted, and reports framing errors to the terminal with NAK.
     */
    public synchronized Message receiveMessage(int responseSeconds) throws InterruptedException, IOException {
        InputStream in = port.getInputStream();
        OutputStream out = port.getOutputStream();

        // Receive response
        try {
            // Gap in milliseconds allowed between bytes; each quiet second makes read return -1,
            // so the loop can check the interrupt flag and the overall deadline.
            port.enableReceiveTimeout(1000); // Max delay between bytes

            while(true) {
                // Wait for STX/SOH
                long start = System.currentTimeMillis();
                int startSymbol;
                do {
                    if(Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Reading cancelled");
                    }
                    startSymbol = in.read();
                    if (startSymbol == -1) {
                        // With responseSeconds 30, the wait fails once more than 30000 ms pass
                        // without STX or SOH; every other byte is logged and dropped.
                        if((System.currentTimeMillis() - start) > (responseSeconds * 1000))
                            throw new EOFException("No response in " + responseSeconds + " seconds");
                    }
                    else {
                        logger.trace("INPAS -> {}", SerialDevice.getByteLiteral(startSymbol));
                    }
                } while(startSymbol != SerialDevice.STX && startSymbol != SerialDevice.SOH);

                // Dispatch reading according to first byte
                byte[] msg = startSymbol == SerialDevice.STX
                        ? readSinglePacket(SerialDevice.STX, in)
                        : readMultiPacked(in, out);

                // A malformed tag list throws InpasException here, before the ACK, so the frame
                // gets a NAK instead.
                Message response = new Message(msg);

                logger.trace("INPAS <- ACK");
                out.write(SerialDevice.ACK);

                // Disregard "wait" message
                if(response.getTag(TAG_OPERATION_CODE) == null || response.getTag(TAG_OPERATION_CODE).getDataString().equals("21")) {
                    // If it is a "wait" message, then ignore it and continue
                    logger.debug("INPAS wait received");
                } else {
                    // Returned only when the operation code tag exists and is not "21"; otherwise
                    // the message has already been ACKed and the loop waits again with a new
                    // deadline.
                    return response;
                }
            }

        } catch (UnsupportedCommOperationException e) {
            logger.error("Unsupported COM operation", e);
            throw new IOException();
        } catch (InpasException e) {
            logger.warn("INPAS error: " + e.getMessage(), e);
            logger.trace("INPAS <- NAK");
            // The NAK write can itself throw IOException, which would then replace the one built
            // on the next line.
            port.getOutputStream().write(SerialDevice.NAK);
            throw new IOException("Error receiving message: " + e.getMessage(), e);
        } catch(IOException e) {
            logger.trace("INPAS I/O exception", e);
            throw e;
        }
    }


    /**
     * Sends one frame and requires ACK as the reply; with a null message it only sets the receive
     * timeout and writes nothing.
     */
    public synchronized void sendMessage(Message msg) throws IOException {
        try {
            InputStream in = port.getInputStream();
            OutputStream out = port.getOutputStream();

            if (msg != null) {
                // Bytes left in the input are drained first, so an old byte is not read as the
                // reply to this frame.
                while(in.available() > 0) {
                    logger.trace("INPAS -> trash byte: {}", SerialDevice.getByteLiteral(in.read()));
                }
            }

            port.enableReceiveTimeout(ACK_TIMEOUT);

            if(msg != null) {
                byte[] buf = msg.toByteArray();
                logger.trace("INPAS <- {}", SerialDevice.createDumpString(buf));
                out.write( buf);

                int b = in.read(); // Wait for acknowledgement
                if(b == -1)
                    throw new IOException("ACK didn't received on time");
                logger.trace("INPAS -> {}", SerialDevice.getByteLiteral(b));
                // EOTReceived is an IOException, so the catch below logs it and rethrows it
                // unchanged.
                if(b == SerialDevice.EOT)
                    throw new EOTReceived();
                if(b != SerialDevice.ACK)
                    throw new IOException("ACK not received");
            }
        } catch (UnsupportedCommOperationException e) {
            // If the timeout cannot be set, the message is not sent and the method returns without
            // an exception.
            logger.error("Unsupported COM operation", e);
        } catch(IOException e) {
            logger.trace("INPAS I/O exception", e);
            throw e;
        }
    }


    /**
     * Tags keep their insertion order, and that order is the order they are serialized in;
     * duplicate ids are allowed, and getTag returns the first.
     */
    public static class Message {
        public static class Tag {
            private byte id;
            private byte[] data;

            public Tag(byte id, byte[] data) {
                this.id = id;
                this.data = data;
            }

            public Tag(byte id, String data) {
                this.id = id;
                // Encoded with the platform default charset, the same one getDataString decodes
                // with.
                this.data = data.getBytes(); // Default charset is used
            }

            public byte getId() {
                return id;
            }

            public byte[] getData() {
                return data;
            }

            public String getDataString() {
                return new String(data);
            }
        } // class Tag


        private List<Tag> tags = new ArrayList<>();

        /**
         * Stands for an EOT the terminal sent instead of a message; compared by identity.
         */
        public static final Message EOT = new Message();

        /**
         * Creates a message with no tags; the EOT sentinel is built with it.
         */
        private Message() {
        }

        /**
         * Example: operation code 1 gives tag 0x19 with data "1" as the first tag.
         */
        public Message(int operationCode) {
            // The most primary thing to know where to send a message
            tags.add(new Tag((byte)TAG_OPERATION_CODE, Integer.toString(operationCode)));
        }

        /**
         * Parses a body made of consecutive tags; example: bytes 19 02 00 '2' '1' give tag 25 with
         * data "21". An empty body gives no tags.
         */
        public Message(byte[] msgBody) throws InpasException {
            int pos = 0;
            while(pos < msgBody.length) {
                byte id = msgBody[pos];
                // Tag header: 1 byte ID + 2 bytes length
                if(msgBody.length - pos < 3)
                    throw new InpasException("Not enough data for tag length " + id + " at pos " + pos);

                // Shifts bind tighter than & and & tighter than |, so this is low byte plus high
                // byte times 256.
                int len = msgBody[pos+1] & 0xFF | (msgBody[pos+2] & 0xFF) << 8;
                pos += 3;
                if(msgBody.length - pos < len)
                    throw new InpasException("Not enough data for tag data " + id + " at pos " + pos);

                byte[] tagBody = new byte[len];
                System.arraycopy(msgBody, pos, tagBody, 0, len);

                tags.add(new Tag(id, tagBody));

                pos += len;
            }
        }


        /**
         * Returns 0 when the tag is missing; text that is not a decimal number throws
         * NumberFormatException.
         */
        public int getOperationCode() {
            Tag t = getTag(TAG_OPERATION_CODE);
            if(t == null)
                return 0;
            return Integer.parseInt(t.getDataString());
        }


        public void addTag(int tagId, String data) {
            tags.add(new Tag((byte)tagId, data));
        }

        public void addTag(int tagId, byte[] data) {
            tags.add(new Tag((byte)tagId, data));
        }

        public void addTag(int tagId, byte v) {
            tags.add(new Tag((byte)tagId, new byte[] {v}));
        }

        public Tag getTag(int tagId) {
            for(Tag t : tags)
                if(t.getId() == tagId)
                    return t;
            return null;
        }


        /**
         * Returns the live list, so changes made through it affect toByteArray and getTag.
         */
        public List<Tag> getTags() {
            return tags;
        }


        public byte[] toByteArray() {

            // Example: one tag with 2 data bytes gives nLen 10, and 5 is written as the body
            // length.
            int nLen = 5; // 5 bytes for STX, len, len, CRC, CRC
            for(Tag tag : tags) {
                nLen += tag.data.length + 3; // 2 bytes for length, 1 for tag ID
            }
            byte[] result = new byte[nLen];

            // Set header
            result[0] = SerialDevice.STX;
            result[1] = (byte)((nLen - 5) & 0xFF);
            result[2] = (byte)((nLen - 5) >> 8);

            // Add tags
            int pos = 3;
            for(Tag tag : tags) {
                result[pos] = (byte)tag.id;
                result[pos+1] = (byte)(tag.data.length & 0xFF);
                result[pos+2] = (byte)(tag.data.length >> 8);
                System.arraycopy(tag.data, 0, result, pos+3, tag.data.length);
                pos += 3 + tag.data.length;
            }

            // Calculate CRC
            int crc = InpasSAProtocol.crc16(result, 0, result.length - 2);
            result[result.length-2] = (byte)(crc >> 8);
            result[result.length-1] = (byte)(crc & 0xFF);

            return result;
        }


        @Override
        public String toString() {
            StringBuilder s = new StringBuilder("INPAS ");

            for(Message.Tag t : tags) {
                s.append("[");
                s.append(t.id);
                s.append(": ");

                boolean looksLikeString = true;
                byte[] buf = t.data;
                for(byte b : buf) {
                    // Only bytes below 0x20 count as non-text; bytes 0x80 and above are masked and
                    // still count as text.
                    if((b & 0xFF) < 0x20)
                        looksLikeString = false;
                }
                if(looksLikeString) {
                    s.append(t.getDataString());
                } else {
                    s.append(SerialDevice.createDumpString(t.data));
                }

                s.append("], ");
            }

            // Removes the trailing ", " left after the last tag.
            if(!tags.isEmpty())
                s.delete(s.length() - 2, s.length());

            return s.toString();
        }
    }


    /**
     * The terminal answered with EOT instead of ACK and ended the exchange.
     */
    public static class EOTReceived extends IOException {

        private static final long serialVersionUID = 1L;

        public EOTReceived() {
            super("EOT received");
        }

    }


    /**
     * Checked error for frames or tag lists that fail validation; receiveMessage turns it into a
     * NAK and an IOException.
     */
    public static class InpasException extends Exception {

        private static final long serialVersionUID = 1L;

        public InpasException(String string) {
            super(string);
        }

    }

    // CRC16 poly 	0x8005
    public static int crc16(byte[] data, int pos, int len) {
        // Shifts data bits in MSB first, starting from 0 with no reflection and no final XOR;
        // example: the single byte 0x01 gives 0x8005.
        int crc = 0x0000;
        for (int i = 0; i < len; i++) {
            int b = data[pos + i] & 0xFF;
            for (int j = 7; j >= 0; j--) {
                int bit = ((b >> j) & 0x1) ^ ((crc >> 15) & 0x1);
                crc = (crc << 1) & 0xFFFF;
                if (bit == 1)
                    crc ^= 0x8005;
            }
        }

        return crc & 0xFFFF;
    }


} // class InpasSAProtocol
