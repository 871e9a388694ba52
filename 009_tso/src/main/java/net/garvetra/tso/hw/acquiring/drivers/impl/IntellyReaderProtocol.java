/*
 * Frames and exchanges request/reply messages with a reader on a serial port. Each frame is the
 * bytes 'I','R', a 16-bit big-endian length, then a message id, a module code, a type code, the
 * payload and a CRC-16 over all bytes before it. sendMessage first drains stale input, then
 * advances a shared id counter and writes a frame. receiveMessage reads frames until one carries
 * that same id, then decodes its payload through the given class's static parseFrom. Because
 * matching relies on the counter, a reply must be read after its own send; transactMessage does
 * both under one lock.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import com.google.protobuf.AbstractMessage;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntellyReaderProtocol {
	/**
	 * Each code is the single byte written at frame offset 5; fromCode throws
	 * IllegalArgumentException for a byte with no constant, such as 15, and that exception escapes
	 * readMessageInternal unchecked.
	 */
	public enum Module {
		SPECIAL(0),
		MISC(1),
		CONTACT_CARDS(2),
		CONTACTLESS_L1(3),
		CONTACTLESS_L2(4),
		MIFARE(5),
		PINPAD(6),
		SERVICE(7),
		STM(8),
		NXP(9),
		GUI(10),
		TOUCHSCREEN(11),
		MULTI(12),
		QRCODE(13),
		CIPURSE(14),
		TURNSTILE(16),
		MIFARE_EX(17),
		TROIKA(18);

		
		private int code;
		
		private Module(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public static Module fromCode(int code) {
			for(Module m : values()) {
				if (m.code == code)
					return m;
			}
			throw new IllegalArgumentException();
		}
		
	}
	
	/**
	 * The byte at frame offset 6; readMessage skips PENDING, NOTIFICATION and CONTROL frames, and
	 * receiveMessage accepts only SUCCESS or FAILURE.
	 */
	public enum MessageType {
		COMMAND(1),
		SUCCESS(2),
		FAILURE(3),
		PENDING(4),
		NOTIFICATION(5),
		CONTROL(6);
		
		
		
		private int code;
		
		private MessageType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public static MessageType fromCode(int code) {
			for(MessageType t : values()) {
				if (t.code == code)
					return t;
			}
			throw new IllegalArgumentException();
		}
		
		
	}
	
	public static class CommandFailedException extends Exception {

		public CommandFailedException(String message) {
			super(message);
		}
		
	}
	
	public static class RawMessage {
		private int msgId;
		private Module module;
		private MessageType type;
		private byte[] payload;
		
		public RawMessage(int msgId, Module module, MessageType type, byte[] payload) {
			this.msgId = msgId;
			this.module = module;
			this.type = type;
			// A null payload becomes an empty array, so toByteArray and getPayload never have to
			// handle null.
			this.payload = payload == null ? new byte[0] : Arrays.copyOf(payload, payload.length);
		}
		
		public byte[] toByteArray() {
			// Marker 2 + length 2 + id, module and type 1 each + payload + CRC 2; a 4-byte payload
			// gives a 13-byte frame.
			byte[] msg = new byte[2 + 2 + 1 + 1 + 1 + payload.length + 2];
			msg[0] = 'I';
			msg[1] = 'R';
			// The length counts id, module and type plus the payload, but not the marker, itself
			// or the CRC: 4 payload bytes give 7, written as 0x00 0x07.
			int l = 3 + payload.length; 
			msg[2] = (byte)(l >> 8);
			msg[3] = (byte)l;
			msg[4] = (byte)msgId;
			msg[5] = (byte)module.getCode();
			msg[6] = (byte)type.getCode();
			System.arraycopy(payload, 0, msg, 7, payload.length);
			// The CRC covers the marker through the last payload byte and is stored high byte
			// first in the final two positions.
			int crc = crc16(msg, 0, msg.length - 2);
			msg[msg.length - 2] = (byte)(crc >> 8);
			msg[msg.length - 1] = (byte)crc;
			
			return msg;
		}

		public Module getModule() {
			return module;
		}

		public MessageType getType() {
			return type;
		}

		public byte[] getPayload() {
			return payload;
		}

		public int getMsgId() {
			return msgId;
		}
	}
	
	private SerialPort port;
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Id of the last frame sent; readMessage accepts only replies carrying this value, so it is
	 * shared state between sending and receiving.
	 */
	private int msgId = 0;
	
	public IntellyReaderProtocol(SerialPort port) {
		this.port = port;
	}

	public synchronized void sendMessage(Module module, MessageType messageType, AbstractMessage message) throws IOException {
		// 255 wraps to 1, so an outgoing frame never carries id 0, which readMessage treats as an
		// unsolicited info message.
		++msgId; if (msgId > 0xff) msgId = 1;
		
		// flush input stream before sending a message
		{
			// Bytes left over from earlier exchanges are discarded so they cannot be taken for the
			// coming reply; they are only logged at trace level.
			InputStream is = port.getInputStream();
			
			ByteArrayOutputStream bufJunk = new ByteArrayOutputStream();
			try {
				while(is.available() > 0) {
					bufJunk.write(is.read());
				}
			} finally {
				if(bufJunk.size() > 0)
					logger.trace("IR -> (JUNK) {}", SerialDevice.createDumpString(bufJunk.toByteArray()));
			}
		}
		
		byte[] msgBytes = new RawMessage(msgId, module, messageType, message.toByteArray()).toByteArray();
		logger.trace("IR <- {}", SerialDevice.createDumpString(msgBytes));
		port.getOutputStream().write(msgBytes);
	}
	
	/**
	 * An empty payload returns null whatever the type, even FAILURE. Otherwise FAILURE becomes
	 * CommandFailedException, any other non-SUCCESS type is rejected, and SUCCESS is decoded by
	 * clazz's static parseFrom(byte[]), as generated protobuf classes provide; the cast to T is
	 * unchecked.
	 */
	public synchronized <T> T receiveMessage(int timeout, Class<?> clazz) throws IOException, TimeoutException, CommandFailedException {
		RawMessage raw = readMessage(timeout);
		if (raw == null)
			throw new TimeoutException();
		if (raw.getPayload() != null && raw.getPayload().length != 0) {
			if (raw.getType() == MessageType.FAILURE) {
				byte[] failurePayload = raw.getPayload();
				// The failure text starts after the first three payload bytes and uses the
				// platform charset; a payload of three or fewer bytes gives an empty message.
				String errorMsg = failurePayload.length > 3
						? new String(failurePayload, 3, failurePayload.length - 3)
						: "";
				throw new CommandFailedException(errorMsg);
			}
			if (raw.getType() != MessageType.SUCCESS)
				throw new CommandFailedException("Unexpected type of response: " + raw.getType());

			if (clazz == null)
				return null;
		
			try {
				Method method = clazz.getMethod("parseFrom", byte[].class);
				return (T)method.invoke(null, new Object[] {raw.getPayload()});
			} catch (NoSuchMethodException | SecurityException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
				throw new IOException("Data parsing error", e);
			}
		}
		return null;
		
	}
	
	/**
	 * Holding the lock across both calls stops another thread from sending in between, which would
	 * change msgId and cause this reply to be skipped.
	 */
	public synchronized <T> T transactMessage(Module module, MessageType messageType, AbstractMessage message, int timeout, Class<?> clazz) throws IOException, TimeoutException, CommandFailedException {
		sendMessage(module, messageType, message);
		return receiveMessage(timeout, clazz);
	}
	
	/**
	 * Loops until a frame answers the current msgId, returning null as soon as a read times out.
	 * Each readMessageInternal call restarts its own timeout, so a run of skipped frames can
	 * extend the total wait.
	 */
	private RawMessage readMessage(int timeout) throws IOException {
		while(true) {
			RawMessage msg = readMessageInternal(timeout);
			if (msg == null)
				return null;
			if (msg.getMsgId() == 0) {
				logger.debug("Info message received");
				continue;
			}
			if(msg.getType() == MessageType.PENDING) {
				logger.debug("Received pending message");
				continue;
			}
			if(msg.getType() == MessageType.NOTIFICATION || msg.getType() == MessageType.CONTROL) {
				logger.debug("{} message type received. Ignored", msg.getType());
				continue;
			}
			if (msg.getMsgId() != msgId) {
				logger.warn("Incorrect msg id, message skipped");
				continue;
			}
			
			return msg;
		}
		
	}
	
	private synchronized RawMessage readMessageInternal(int timeout) throws IOException {
		long start = System.currentTimeMillis();
		
		try {
			// A 50 ms receive timeout makes read return -1 on an idle line, so the loop below
			// regains control and can recheck the elapsed time instead of blocking.
			port.enableReceiveTimeout(50);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException(e);
		}
		
		InputStream is = port.getInputStream();
		
		int b;
		
		
		ByteArrayOutputStream bufJunk = new ByteArrayOutputStream();

		try {
			while(true) {
				// The timeout is only checked while hunting for the marker; once 'I','R' is found,
				// a -1 from any later read returns null, which the caller reports as a timeout.
				if( System.currentTimeMillis() - start > timeout)
					return null;
				b = is.read();
				// A byte after 'I' that is not 'R' is kept as junk and the search resumes with the
				// next byte read.
				if (b == 'I') {
					b = is.read();
					if (b == 'R')
						break;
					if (b != -1)
						bufJunk.write(b);
				} else if (b != -1) {
					bufJunk.write(b);
				}
			}
		} finally {
			if(bufJunk.size() > 0)
				logger.trace("IR -> (JUNK) {}", SerialDevice.createDumpString(bufJunk.toByteArray()));
		}
		
		ByteArrayOutputStream traceBuf = new ByteArrayOutputStream();
		traceBuf.write('I'); traceBuf.write('R');
		try {
			int l1 = is.read(); if (l1 == -1) return null; traceBuf.write(l1);
			int l2 = is.read(); if (l2 == -1) return null; traceBuf.write(l2);
			int len = ((l1 & 0xff) << 8) | (l2 & 0xff);
			
			int msgId = is.read(); if (msgId == -1) return null;; traceBuf.write(msgId);
			int mod = is.read(); if (mod == -1) return null; traceBuf.write(mod);
			int t = is.read(); if (t == -1) return null; traceBuf.write(t);
			
			// The length must at least cover the id, module and type already read; for example a
			// length of 7 leaves a 4-byte payload.
			if (len < 3)
				throw new IOException("Invalid message length: " + len);
			
			byte[] payload = new byte[len - 1 - 1 - 1];
			for(int i = 0 ; i < payload.length ; ++i) {
				b = is.read();
				if (b == -1) return null;
				traceBuf.write(b);
				payload[i] = (byte)b;
			}
			
			// The CRC bytes are read so the frame is fully consumed, then checked against the frame.
			int crc1 = is.read(); if (crc1 == -1) return null; traceBuf.write(crc1);
			int crc2 = is.read(); if (crc2 == -1) return null; traceBuf.write(crc2);
			byte[] frame = traceBuf.toByteArray();
			// The CRC is recomputed over the collected marker, length, header and payload bytes
			// and compared with the received big-endian value.
			if (crc16(frame, 0, frame.length - 2) != (((crc1 & 0xff) << 8) | (crc2 & 0xff)))
				throw new IOException("CRC mismatch");
			
			// Even after a matching CRC, an unknown module or type code makes fromCode throw here.
			return new RawMessage(msgId, Module.fromCode(mod), MessageType.fromCode(t), payload);
		} finally {
			// Logged in finally so that partial or rejected frames still show up in the trace.
			if (traceBuf.size() > 0 )
				logger.trace("IR -> {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
		}
		
	}

	/**
	 * Bitwise CRC-16 with polynomial 0x1021, initial value 0, most significant bit first and no
	 * final XOR, over len bytes starting at pos; len 0 gives 0.
	 */
	public static int crc16(byte[] data, int pos, int len) {
		int crc = 0;

		for (int i = 0; i < len; i++) {
			int b = data[pos + i] & 0xff;
			for (int j = 7; j >= 0; j--) {
				int bit = ((b >> j) & 0x01) ^ ((crc >> 15) & 0x01);
				crc <<= 1;
				crc &= 0xffff;
				if (bit == 0x01) {
					crc ^= 0x1021;
				}
			}
		}

		return crc & 0xffff;
	}

	/**
	 * Later calls use the new port, since sendMessage and readMessageInternal fetch its streams
	 * afresh each time.
	 */
	public void setPort(SerialPort port) {
		this.port = port;
	}
}
