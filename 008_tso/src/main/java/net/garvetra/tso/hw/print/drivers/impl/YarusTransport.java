/*
 * Exchanges commands with a device over a serial port. sendMessage sends ENQ, waits for ACK or
 * NAK, and sends the frame built by writePacket up to ten times until it is acknowledged. It then
 * reads the reply with readPacket, answering ACK on success or NAK on a check error. Frames are
 * STX, a length byte, a one- or two-byte command, the data, and an XOR of every byte after STX. Up
 * to three ENQ rounds are tried before DeviceNotRespondingException. The static helpers convert
 * little-endian byte fields.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarusTransport {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private static final int STX = 2;
	private static final int ACK = 6;
	private static final int ENQ = 5;
	private static final int RETRIES_NUM=3;
	private static final int NAK = 0x15;
	/**
	 * Port receive timeout in ms; each read returning -1 therefore stands for one such wait.
	 */
	private static final int REC_TIMEOUT = 250;
	/**
	 * How many empty reads readPacket tolerates while waiting for STX, which is about 600 * 250
	 * ms.
	 */
	private static final int RESPOND_WAIT_RETRY = 600;
	private static final int SEND_CHUNK_SIZE = 100;

	private SerialPort port;

	public YarusTransport(SerialPort port) {
		this.port = port;
		try {
			port.enableReceiveTimeout(REC_TIMEOUT);
		} catch(UnsupportedCommOperationException ignore) {}
	}

	public void initialize() {

	}

	/**
	 * Отсылка пакета
	 * @param command код комманды
	 * @param data данные команды
	 * @throws java.io.IOException
	 */
	public void writePacket(int command, byte[] data) throws IOException {
		// The limit keeps the length byte, data plus one or two command bytes, within 255.
		if(data.length > 252) {
			throw new IOException("Message is too long");
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		//STX
		buf.write(STX);
		//Длина
		int cmdLen = command > 255 ? 2 : 1;
		buf.write(data.length + cmdLen);
		//Команда
		switch(cmdLen) {
			case 2:
				buf.write(command >> 8);
			case 1:
				buf.write(command & 0xFF);
				break;
		}
		buf.write(data);
		//Контрольная сумма
		int lrc = 0x00;
		byte[] frame = buf.toByteArray();
		// XOR over the length, command and data bytes, excluding STX. Sign extension of negative
		// bytes only affects bits above the low eight, which buf.write drops. For example, command
		// 0x10 with data {0x01} gives 02 02 10 01 13.
		for(int i=1; i<frame.length; i++) {
			lrc ^= frame[i];
		}
		buf.write(lrc);
		OutputStream out = port.getOutputStream();
		
			int p = 0;
		
			port.getOutputBufferSize();
			frame = buf.toByteArray();

			while(p < frame.length) {
				int size = Math.min(SEND_CHUNK_SIZE, frame.length - p);
				
				out.write(frame, p, size);
				out.flush();
				// The sleep follows only full 100-byte chunks: 100000/(baud/10) ms, e.g.
				// 100000/960 = 104 ms at 9600 baud.
				if(size == SEND_CHUNK_SIZE) {
				try {
						Thread.sleep(Math.max(1, (100000/(port.getBaudRate() / 10))));
					} catch(InterruptedException cause) {
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted");
					}
				}
				p += size;
			}
			out.flush();
		logger.trace("YARUS <- " + SerialDevice.createDumpString(frame));
	}

	/**
	 * Returns null if no STX arrives within RESPOND_WAIT_RETRY empty reads. Bytes other than STX
	 * do not use up that count.
	 */
	private Message readPacket() throws IOException, DeviceNotRespondingException, IncorrectChecksumException {
		InputStream in = port.getInputStream();
		int value;
		ByteArrayOutputStream traceBuf = new ByteArrayOutputStream();
		try {
			int retry = RESPOND_WAIT_RETRY;
			while(true) {
				value = in.read();
				if(value == -1) {
					if(retry == 0) {
						return null;
					}
					retry--;
				}
				else {
					traceBuf.write(value);
				}
				if(value == STX) {
					break;
				}
			}
			// traceBuf holds the bytes seen before STX plus STX itself, so a size above one means
			// there was junk.
			if(traceBuf.size() > 1) {
				logger.trace("YARUS -> (JUNK) {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
			}
			traceBuf.reset();
			int len = in.read();
			if(len == -1) {
				throw new DeviceNotRespondingException("Message length not received");
			}
			traceBuf.write(len);
			if(len <= 1) {
				throw new IOException("Incorrect length");
			}
			int command = in.read();
			if(command == -1) {
				throw new DeviceNotRespondingException("Command not received");
			}
			traceBuf.write(command);
			int cmdLen = 1;
			// A leading 0xFF marks a two-byte command; the result is 0xFF00 plus the second byte.
			if(command == 0xFF) {
				//двухбайтовая комманда
				command <<= 8;
				value = in.read();
				if(value == -1) {
					throw new DeviceNotRespondingException("Command not received");
				}
				traceBuf.write(value);
				command |= value;
				cmdLen = 2;
			}
			// The length byte counts the command bytes too, so they are subtracted; the earlier
			// len > 1 check keeps this size from going negative.
			byte[] data = new byte[len - cmdLen];
			for(int i=0; i < data.length; i++) {
				value = in.read();
				if(value == -1) {
					throw new DeviceNotRespondingException(String.format("Read %d of %d byte(s)", i, len));
				}
				traceBuf.write(value);
				data[i] = (byte) value;
			}
			int lrc = in.read();
			if(lrc == -1) {
				throw new DeviceNotRespondingException("LRC not received");
			}
			traceBuf.write(lrc);
			// For a one-byte command, command >> 8 is zero, so this reduces to len ^ command.
			int calcLrc = len ^ (command >> 8) ^ (command & 0xFF);
			for(int i=0; i<data.length; i++) {
				calcLrc = (calcLrc ^ data[i]) & 0xFF;
			}
			if(lrc != calcLrc) {
				throw new IncorrectChecksumException(
						String.format("Incorrect LRC. received: %02x expected: %02x", lrc, calcLrc));
			}
			return new Message(command, data);
		} finally {
			logger.trace("YARUS -> {}", SerialDevice.createDumpString(STX, traceBuf.toByteArray()));
		}
	}
	/**
	 * Отсылка команды с последующим чтением ответа
	 * @param msg Выходные данные
	 * @throws IOException
	 */
	public Message sendMessage(Message msg) throws IOException {
		OutputStream out = port.getOutputStream();
		InputStream in = port.getInputStream();
		int retry = RETRIES_NUM;
		int value;
		while(in.available() > 0) in.read();
		while(retry > 0) {
			//отправить ENQ
			logger.trace("YARUS <- ENQ");
			out.write(ENQ);
			out.flush();
			//ждём ACK
			while(true) {
				value = in.read();
				if(value == -1) {
					//нет ответа
					break;
				}
				// On ACK, a packet is read first and then discarded before ACK is sent back. If
				// that read times out, waiting for the next handshake byte continues.
				if(value == ACK) {
					logger.trace("YARUS -> ACK");
					try {
						readPacket();
						logger.trace("YARUS <- ACK");
						out.write(ACK);
						out.flush();
					} catch(DeviceNotRespondingException e) {
						continue;
					}
				}
				else if(value == NAK) {
					logger.trace("YARUS -> NAK");
				}
				else {
					logger.trace("YARUS -> {}", SerialDevice.createDumpString(value));
					continue;
				}
	
				while(in.available() > 0) {
					value = in.read();
					logger.trace("YARUS -> {} (JUNK)", SerialDevice.createDumpString(value));
				}
				int writeRetry = 10;
				// The frame is resent after each non-ACK byte, up to ten times. A timeout forces
				// writeRetry to 0, so the check below starts a new ENQ round.
				while(writeRetry > 0) {
					// и посылаем данные, оформленные в frame
					writePacket(msg.getCommand(), msg.getData());
					value = in.read();
					if(value == -1) {
						logger.trace("YARUS -> ACK timed out");
						//повторяем с ENQ
						writeRetry = 0;
						break;
					}
					else if(value != ACK) {
						logger.trace("YARUS -> {}", SerialDevice.createDumpString(value));
						writeRetry--;
						continue;
					}
					logger.trace("YARUS -> ACK");
					break;
				}
				if(writeRetry == 0) {
					break;
				}
				writeRetry = 10;
				// Up to ten reply reads are tried after timeouts. A missing STX or a check error
				// sends the flow to the next ENQ round.
				while(writeRetry > 0) {
					try {
						Message res = readPacket();
						if(res == null) {
							logger.trace("YARUS -> STX timed out");
							break;
						}
						logger.trace("YARUS <- ACK");
						out.write(ACK);
						out.flush();
						return res;
					} catch(DeviceNotRespondingException e) {
						logger.debug("YARUS receiving timed out", e);
						writeRetry--;
						continue;
					} catch(IncorrectChecksumException e) {
						logger.debug("YARUS incorrect check summ", e);
						logger.trace("YARUS <- NAK");
						out.write(NAK);
						break;
					}
					
				}
				break;
			}
			
			retry--;
		}
		throw new DeviceNotRespondingException("Retries exceeded");
	}

	public static class Message {
		private int command;
		private byte[] data;

		/**
		 * Concatenates all given arrays, in order, into one new array.
		 */
		public Message(int command, byte[]... data) {
			this.command = command;
			int total = 0;
			for(byte[] chunk: data) {
				total += chunk.length;
			}
			this.data = new byte[total];
			total = 0;
			for(byte[] chunk: data) {
				System.arraycopy(chunk, 0, this.data, total, chunk.length);
				total += chunk.length;
			}
		}

		public Message(int command) {
			this(command, new byte[0]);
		}

		public int getCommand() {
			return command;
		}

		public byte[] getData() {
			return data;
		}

		public String toString() {
			StringBuilder res = new StringBuilder("Command: ");
			res.append(Integer.toString(command, 16).toUpperCase());
			res.append("h. Data: ");
			res.append(SerialDevice.createDumpString(data));
			return res.toString();
		}
	}

	/**
	 * Little-endian low five bytes of value; higher bits are dropped. For example, 0x0102030405
	 * gives 05 04 03 02 01.
	 */
	public static byte[] longToFiveBytes(long value) {
		return new byte[] {
			(byte)(value & 0xFF),
			(byte)((value >> 8) & 0xFF),
			(byte)((value >> 16) & 0xFF),
			(byte)((value >> 24) & 0xFF),
			(byte)((value >> 32) & 0xFF)
		};
	}

	/**
	 * Little-endian low 16 bits; higher bits are dropped.
	 */
	public static byte[] intToTwoBytes(int value) {
		return new byte[] {
			(byte)(value & 0xFF),
			(byte)((value >> 8) & 0xFF)
		};
	}

	/**
	 * Reads bytes little-endian as unsigned values; {0x34, 0x12} from 0 with 2 bytes gives 0x1234.
	 */
	public static long bytesToLong(byte[] data, int from, int bytes) {
		long value = 0;
		for(int i=0; i<bytes; i++) {
			value |= (data[i + from] & 0xFFL) << i*8;
		}
		return value;
	}
}
