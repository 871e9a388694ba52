/*
 * Frames messages for a pin pad over a serial port. One background thread both writes queued
 * outgoing packets and reads incoming ones. Callers queue Message objects with sendMessage. The
 * thread drains that queue, then waits briefly for a frame made of byte 0x01, a two-byte
 * big-endian payload length and the payload. Each complete payload is split into a command and
 * ':'-separated parameters and handed to the receiver given to startReader. Starting the thread
 * empties the queue, and stopReader interrupts the thread and waits for it.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Currency;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArcusTransport {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	public interface MessageReceiver {
		void messageReceived(Message msg);
	}

	/**
	 * Text is encoded one byte per character here, which getPacket relies on when it sizes the
	 * command with command.length().
	 */
	private static final Charset CP1251 = Charset.forName("cp1251");
	private PinPadThread pinPadThread;

	/**
	 * Shared by sendMessage callers and the reader thread; it is unbounded, so add never blocks.
	 */
	private BlockingQueue<Message> sendQueue = new LinkedBlockingQueue<>();
	private MessageReceiver receiver;

	public void startReader(SerialPort port, MessageReceiver receiver) {
		// Set before the thread is built because run calls the receiver through this field.
		this.receiver = receiver;
		pinPadThread = new PinPadThread(port, receiver);
		pinPadThread.start();
	}
	
	public void stopReader() {
		if (pinPadThread != null && pinPadThread.isAlive()) {
			pinPadThread.interrupt();
			try {
				// Waits at most two seconds, so the thread can still be alive afterwards if the
				// receiver callback has not returned.
				pinPadThread.join(2000);
			} catch (InterruptedException e) {
				// Restores the caller's interrupt flag so code higher up still sees the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	public void sendMessage(Message msg) {
		sendQueue.add(msg);
	}
	
	/**
	 * A command plus optional raw data; on the wire the data follows the command after a single
	 * ':'.
	 */
	public static class Message {
		private String command;
		private byte[] data = null;
		public static Message OK = new Message("OK");
		public static Message ERROR = new Message("ER");

		/**
		 * Used by StartMessage, which leaves command null and builds its own packet.
		 */
		protected Message() {}

		public Message(String command) {
			this.command = command;
		}

		/**
		 * Parameters are joined with ':'. Byte arrays are copied raw and anything else goes
		 * through toString in cp1251, so ("PA", 5, "x") gives data "5:x". With no parameters data
		 * stays null and no ':' is sent.
		 */
		public Message(String command, Object... parameters) {
			this.command = command;
			if (parameters != null && parameters.length > 0) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				boolean first = true;
				try {
					for (Object o : parameters) {
						if (!first)
							buf.write(':');
						first = false;
						if (o instanceof byte[])
							buf.write((byte[])o);
						else
							buf.write(o.toString().getBytes(CP1251));
					}
				} catch (IOException e) {
				}
				data = buf.toByteArray();
			}
		}
		
		/**
		 * Text before the first ':' is the command and the rest is data. With no ':' the whole
		 * payload is the command and data stays null.
		 */
		public Message(byte[] data) {
			int n = indexOf(data, 0);
			if (n == -1)
				this.command = new String(data, CP1251);
			else {
				this.command = new String(data, 0, n, CP1251);
				this.data = Arrays.copyOfRange(data, n + 1, data.length);
			}
		}

		public String getCommand() {
			return command;
		}

		private static int indexOf(byte[] data, int from) {
			for (int i = from; i < data.length; i++) {
				if (data[i] == (byte)':') {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Returns zero-based field n by skipping n separators: for data "12:AB:x", n = 1 gives
		 * "AB". Returns null if data is absent or has fewer than n separators.
		 */
		public String getStrParam(int n) {
			if (data == null)
				return null;
			int start = 0;
			for (int i = 0; i < n; i++) {
				start = indexOf(data, start);
				if (start == -1)
					return null;
				start++;
			}
			int end = indexOf(data, start);
			if (end == -1)
				end = data.length;
			return new String(data, start, end - start, CP1251);
		}

		/**
		 * Unlike getStrParam, keeps everything from field n to the end, including later ':' bytes,
		 * so a binary last field stays whole.
		 */
		public byte[] getBinaryParam(int n) {
			if (data == null)
				return null;
			int start = 0;
			for (int i = 0; i < n; i++) {
				start = indexOf(data, start);
				if (start == -1)
					return null;
				start++;
			}
			return Arrays.copyOfRange(data, start, data.length);
		}

		/**
		 * The data of SETTAGS is a row of BER-TLV items. Returns the value of the first simple
		 * item with the given tag, or null.
		 */
		public byte[] getTag(int tagId) {
			if (data == null)
				return null;
			int pos = 0;
			try {
				while (pos < data.length) {
					BerTLV tag = BerTLV.parse(data, pos);
					if (tag.getTagId() == tagId && tag instanceof BerTLV.SimpleTag)
						return ((BerTLV.SimpleTag) tag).getData();
					// A malformed or truncated item ends the scan, and the method then returns
					// null.
					pos += tag.getTotalLength();
				}
			} catch (BerTLV.BufferUnderrunException | BerTLV.IncorrectTagStructureException e) {
			}
			return null;
		}

		public byte[] getPacket() {
			// Layout is 0x01, a two-byte big-endian length, then the command, and ':' plus data
			// only when data exists: "OK" gives 01 00 02 'O' 'K'.
			byte[] packet = new byte[(data == null ? 0:(data.length + 1)) + command.length() +
			                         1 /* start byte */ + 2 /* length */];
			packet[0] = 1;
			packet[1] = (byte)((packet.length - 3) >> 8);
			packet[2] = (byte)((packet.length - 3) & 0xff);
			System.arraycopy(command.getBytes(CP1251), 0, packet, 3, command.length());

			if (data != null) {
				packet[3 + command.length()] = ':';
				System.arraycopy(data, 0, packet, 4 + command.length(), data.length);
			}
			return packet;
		}

		public String toString() {
			StringBuilder str = new StringBuilder(command);
			if (data != null)
				str.append(':').append(new String(data, CP1251));
			return str.toString();
		}
	}
	
	/**
	 * Payload is five fields, each ended by byte 0x1B: operation class, operation code, ISO 4217
	 * numeric currency code, amount with two decimals, and an empty field.
	 */
	public static class StartMessage extends Message {
		private byte[] startData;
		private int opClass;
		private int opCode;
		private Currency currency;
		private BigDecimal amount;

		public StartMessage(int opClass, int opCode, Currency currency, BigDecimal amount) {
			this.opClass = opClass;
			this.opCode = opCode;
			this.currency = currency;
			// setScale(2) without a rounding mode throws ArithmeticException when nonzero digits
			// lie beyond two decimals: 10 becomes 10.00, but 10.005 is rejected.
			this.amount = amount == null ? null : amount.setScale(2);
		}
		
		@Override
		public byte[] getPacket() {
			try {  
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				buf.write(Integer.toString(opClass).getBytes());
				buf.write(0x1b);
				buf.write(Integer.toString(opCode).getBytes());
				buf.write(0x1b);
				if (currency != null)
					buf.write(Integer.toString(currency.getNumericCode()).getBytes());
				buf.write(0x1b);
				if (amount != null)
					buf.write(amount.setScale(2).toString().getBytes());
				buf.write(0x1b);
				buf.write(0x1b);
				startData = buf.toByteArray();
				
				byte[] packet = new byte[startData.length + 1 /* start byte */ + 2 /* length */];
				packet[0] = 1;
				packet[1] = (byte)((packet.length - 3) >> 8);
				packet[2] = (byte)((packet.length - 3) & 0xff);
				System.arraycopy(startData, 0, packet, 3, startData.length);
				return packet;
			} catch (IOException e) {
				return null;
			}
		}

		public String toString() {
			return String.format("Operation class: %d, operation code: %d, currency: %s, amount: %s",
					opClass, opCode, currency, amount);
		}
	}
	
	private class PinPadThread extends Thread {
		private SerialPort port;
		
		public PinPadThread(SerialPort port, MessageReceiver receiver) {
			this.port = port;
			// Anything queued before the thread is created is discarded.
			sendQueue.clear();
		}
		
		public void run() {
			try {
				ByteArrayOutputStream trace = new ByteArrayOutputStream();
				ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
				OutputStream os = port.getOutputStream();
				InputStream is = port.getInputStream();
				int b;
				// An interrupt arriving during the queue poll throws InterruptedException instead,
				// which ends run silently.
				while (!isInterrupted()) {
					try {
						trace.reset();
						
						/* Send all accumulated packets */
						Message msg;
						// Each poll waits up to 10 ms; messages added while draining go out in the
						// same pass.
						while ((msg = sendQueue.poll(10, TimeUnit.MILLISECONDS)) != null) {
							logger.trace("ARCUS <- {}", msg.toString());
							byte[] d = msg.getPacket();
							logger.trace("ARCUS <- (BIN) {}", SerialDevice.createDumpString(d));
							os.write(d);
						}

						/* Read one packet from device */
						msgBuf.reset();
						// A short wait for the first byte lets the loop return to the send queue
						// when the device is silent; -1 is treated as no byte.
						port.enableReceiveTimeout(10);
						b = is.read();
						if (b != -1)
							trace.write(b);
						// Bytes other than the start byte are dropped, which resynchronises on the
						// next frame.
						if (b != 1)
							continue;
						port.enableReceiveTimeout(150);
						b = is.read();
						if (b == -1)
							continue;
						trace.write(b);
						// Length is big-endian: 00 05 means a five-byte payload.
						int len = ((b & 0xff) << 8);
						b = is.read();
						if (b == -1)
							continue;
						trace.write(b);
						len |= (b & 0xff);
						for (int i = 0; i < len; i++) {
							b = is.read();
							if (b == -1)
								break;
							trace.write(b);
							msgBuf.write(b);
						}
						// A frame cut short by a timeout is discarded; its leftover bytes are
						// later skipped as non-start bytes.
						if (msgBuf.size() != len)
							continue;
					}
					finally {
						// Runs on continue paths too, so partial and rejected frames are still
						// logged.
						if (trace.size() > 0)
							logger.trace("ARCUS -> (BIN) {}", SerialDevice.createDumpString(trace.toByteArray()));
					}

					/* Send received portion to receiver */
					Message msg = new Message(msgBuf.toByteArray());
					logger.trace("ARCUS -> {}", msg.toString());
					// The callback runs on this thread, so no sends or reads happen until it
					// returns.
					receiver.messageReceived(msg);
				}
			}
			catch (IOException | UnsupportedCommOperationException e) {
				logger.error("I/O error in pinpad thread", e);
			} catch (InterruptedException e) {
			}
		}
	}
}
