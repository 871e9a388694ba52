/*
 * Frames and exchanges ccTALK packets over a serial port between the host (address 1) and one
 * peripheral address. transactCommand first drains stale input, then writes an encoded Message and
 * reads frames with readMessage until one addressed to the host arrives. When a read returns -1,
 * readMessage throws EOFException, which transactCommand treats as a timeout and answers with up
 * to three resends 1500 ms apart before failing. sendMessage writes a frame without waiting for a
 * reply. Message holds the header fields and payload and builds the wire bytes, ending in a
 * checksum that makes all bytes sum to zero modulo 256.
 */
package net.garvetra.tso.hw.coinacceptor.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CCTalkProtocol {
	
	/**
	 * At trace level every frame sent, received or drained is logged as a hex dump.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private SerialPort port ;
	private int destAddr;
	/**
	 * Used as the source address of every outgoing frame and as the filter for which incoming
	 * frames count as replies.
	 */
	private static final int HOST_ADDR = 0x01;
	
	public CCTalkProtocol(SerialPort port, int destAddr) {
		this.port = port;
		this.destAddr =destAddr;
	}

	/**
	 * A null payload encodes as a zero-length data field.
	 */
	public synchronized Message transactCommand(int cmd) throws IOException {
		return transactCommand(cmd, null);
	}
	
	/**
	 * Writes one frame and returns without reading; any reply stays in the input stream until the
	 * next transactCommand drains it as junk.
	 */
	public void sendMessage(int cmd, byte[] payload) throws IOException {
	
		OutputStream os = port.getOutputStream();
		byte[] encodedMessage = new Message(HOST_ADDR, this.destAddr, cmd, payload).getEncoded();
		logger.trace("ccTALK <- {}", SerialDevice.createDumpString(encodedMessage));
		os.write(encodedMessage);
		
	}
	
	public synchronized Message transactCommand(int cmd, byte[] payload) throws IOException {
		
		InputStream is = port.getInputStream();
		OutputStream os = port.getOutputStream();
		try {
			// If the port cannot set a receive timeout, the exception is ignored and reads keep
			// the port's existing setting.
			port.enableReceiveTimeout(1500);
		} catch (UnsupportedCommOperationException ignored) {
		}
		// Leftover bytes from earlier exchanges or from sendMessage would otherwise be parsed as
		// this command's reply; read may fill less than the array, so the dump is trimmed to n
		// bytes.
		while (is.available() > 0) {
			byte[] junk = new byte[is.available()];
			int n = is.read(junk);
			logger.trace("ccTALK -> (junk) {}", SerialDevice.createDumpString(n == junk.length ? junk : Arrays.copyOfRange(junk, 0, n)));
		}
		// Encoded once and the same bytes are resent on each retry.
		byte[] encodedMessage = new Message(HOST_ADDR, this.destAddr, cmd, payload).getEncoded();
		// retry counts resends only, so there are at most four writes: the first plus three more.
		for (int retry = 0; ; ) {
			logger.trace("ccTALK <- {}", SerialDevice.createDumpString(encodedMessage));
			os.write(encodedMessage);
			try { //Ожидание ответа от ccMCA
				Message response;
				// Any frame whose destination is not the host, for example the request itself if
				// the line echoes it, is discarded and the next frame read.
				do {
					response = readMessage();
				} while (response.getDstAddr() != HOST_ADDR); //Проверка ответа на сообщение от хоста
				return response;
			} catch (EOFException e) {
				logger.trace("ccTALK response timed out");
				if (retry < 3) { //Повторная отправка запроса
					retry++;
					try {
						Thread.sleep(1500);
						continue;
					} catch (InterruptedException ie) {
						// The interrupt flag is restored so callers can still see it, and the wait
						// ends as a failed exchange.
						Thread.currentThread().interrupt();
						throw new IOException("Response timed out");
					}
				}
				throw new IOException("Response timed out");
			}
		}
	}
	

	//Чтение входного сообщения ccMCA
	public Message readMessage() throws IOException, EOFException {
		// Reads destination, length, source and command bytes, then length data bytes, then one
		// checksum byte, in the same order getEncoded writes them.
		InputStream is = port.getInputStream();
		// Collects every byte read so the finally block logs even a partial frame cut short by
		// EOFException.
		ByteArrayOutputStream traceBuf = new ByteArrayOutputStream();
		try {//Поэлементное чтение массива байт сообщения от ccMCA
			int dstAddr = is.read();
			if (dstAddr == -1) {
				throw new EOFException();
			}
			traceBuf.write(dstAddr);
			int len = is.read();
			if (len == -1) {
				throw new EOFException();
			}
			traceBuf.write(len);
			int srcAddr = is.read();
			if (srcAddr == -1) {
				throw new EOFException();
			}
			traceBuf.write(srcAddr);
			int cmd = is.read();
			if (cmd == -1) {
				throw new EOFException();
			}
			traceBuf.write(cmd);
			// A zero length gives a null payload, which getEncoded also treats as zero-length.
			byte[] payload = (len > 0)?new byte[len]:null;
			for (int i = 0; i < len; i++) {
				int b = is.read();
				if (b == -1) {
					throw new EOFException();
				}
				traceBuf.write(b);
				payload[i] = (byte)b;
			}
			//crc
			int b = is.read();
			// The checksum byte is consumed so the stream is left at the start of the next frame.
			traceBuf.write(b);
			//TODO check crc
			return new Message(srcAddr, dstAddr, cmd, payload);
		} finally {
			logger.trace("ccTALK -> {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
		}
	}

	public static class Message {
		private int command;
		private byte[] payload;
		private int srcAddr;
		private int dstAddr;
		
		public Message(int srcAddr, int dstAddr, int command) {
			this(srcAddr, dstAddr, command, null);
		}

		public Message(int srcAddr, int dstAddr, int command, byte[] payload) {
			this.command = command;
			this.payload = payload;
			this.srcAddr = srcAddr;
			this.dstAddr = dstAddr;
		}

		/**
		 * Layout is dst, len, src, cmd, data..., checksum. Bytes are signed, so sum can go
		 * negative, but the cast to byte reduces 256 - sum modulo 256. Example: dst 2, no data,
		 * src 1, cmd 254 gives 02 00 01 FE; sum runs 2, 2, 3, then 3 + (-2) = 1, so the checksum
		 * is (byte)255 = FF and 2+0+1+254+255 = 512, which is 0 modulo 256.
		 */
		private byte[] getEncoded() { //Составление байтового массива из хоста, передаваемого на ccMCA
			int dataLen = payload == null ? 0 : payload.length;
			byte[] encoded = new byte[5 + dataLen];
			encoded[0] = (byte) this.dstAddr;
			encoded[1] = (byte) dataLen;
			encoded[2] = (byte) this.srcAddr;
			encoded[3] = (byte) this.command;
			if (payload != null)
				System.arraycopy(payload, 0, encoded, 4, payload.length);
			int sum = 0;
			for (int i = 0; i < encoded.length - 1; i++)
				sum = (sum + encoded[i]) % 256;
			encoded[encoded.length - 1] = (byte) (256 - sum);
			return encoded;
		}
		public int getCommand() {
			return command;
		}

		public byte[] getPayload() {
			return payload;
		}
		
		public int getSrcAddr() {
			return srcAddr;
		}

		public int getDstAddr() {
			return this.dstAddr;
		}
		
		/**
		 * A reply with command code 0 counts as success; any other code does not.
		 */
		public boolean isOk() {
			return command == 0;
		}
		
	} //End of static class CCTalkProtocol.Message
}
