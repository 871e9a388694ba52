/*
 * Exchanges commands with a device over a serial port. sendMessage first sends ENQ up to three
 * times, looking for ACK. It then writes a frame built by writeMessage: STX, the 4-byte password,
 * a packet id, the command as two nibbles, parameters separated by 0x1C, ETX, and a two-nibble XOR
 * check. readMessage then parses the reply. A lone ACK instead of a frame means binary data must
 * follow; safeWrite sends it paced and a second reply is read. The port receive timeout is changed
 * between steps, so calls must go through sendMessage in this order.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import net.garvetra.tso.Utils;
import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VikiTransport {
	/**
	 * Receive timeout in ms, applied once the first reply byte has arrived so that a stalled frame
	 * fails quickly.
	 */
	private static final int RECV_TIMEOUT = 200;
	private static final int ENQ_RETRIES = 3;
	/**
	 * Used both as the port receive timeout during the ENQ handshake and as the extra sleep after
	 * an ENQ that got no byte back.
	 */
	private static final int ENQ_TIMEOUT = 500;
	private static final byte PACKET_ID = (byte) '0';	//Всегда 0
	/**
	 * Encodes the password and parameters, and decodes reply fields.
	 */
	private static Charset CHARSET = Charset.forName("cp866");
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private SerialPort port;
	private byte[] password;
	private InputStream inputStream;
	private OutputStream outputStream;

	public VikiTransport(SerialPort port) throws IOException {
		this(port, "PIRI");
	}

	/**
	 * The length check counts Java chars; cp866 is a single-byte charset, so the password field
	 * comes out as four bytes.
	 */
	public VikiTransport(SerialPort port, String password) throws IOException {
		if(password.length() != 4) {
			throw new IllegalArgumentException("Incorrect password");
		}
		this.port = port;
		this.password = password.getBytes(CHARSET);
		inputStream = port.getInputStream();
		outputStream = port.getOutputStream();

		//ENQ timeout: receive-timeout
		try {
			// A failure here is ignored; sendMessage sets the same timeout again and wraps that
			// failure in an IOException.
			port.enableReceiveTimeout(ENQ_TIMEOUT);
		} catch(UnsupportedCommOperationException ignore) {}
	}

	/**
	 * Отправка сообщения
	 */
	public Message sendMessage(Message message) throws IOException {
		try {
			//перевод строки отправляется напрямую, без протокола
			if(message.getCommand() == Message.LINE_FEED.getCommand()) {
				outputStream.write(Message.LINE_FEED.getCommand());
				return Message.NULL_RESPONSE;
			}
			//VIKI RECV timeout: receive-timeout. to limit ENQ sending
			port.enableReceiveTimeout(ENQ_TIMEOUT);

			// The loop ends early only on ACK (0x06). After three attempts without ACK the message
			// is still written. A silent ENQ adds a 500 ms sleep on top of the 500 ms read
			// timeout; any other byte leads straight to the next ENQ.
			for(int i=0; i<ENQ_RETRIES; i++) {
				//проверка буфера.
				if(inputStream.available() > 0) {
					logger.trace("VIKI -> (input buffer not empty: {} bytes", inputStream.available());
					//очистка буфера
					while(inputStream.available() > 0) {
						inputStream.read();
					}
				}

				logger.trace("VIKI <- ENQ");
				outputStream.write(0x05);
				int value = inputStream.read();
				if(value == -1) {
					Thread.sleep(ENQ_TIMEOUT);
				}
				else {
					logger.trace("VIKI -> {}", SerialDevice.getByteLiteral(value));
					if(value == 0x06) {
						break;
					}
				}
			}

			//посылаем данные
			writeMessage(message);

			// The device may take long to answer, so the first reply byte may take up to 60 s;
			// readMessage lowers the timeout after that byte.
			port.enableReceiveTimeout(60000);
			// и читаем ответ ФР
			Message response = readMessage();
			// readMessage returns null only for a single ACK byte.
			if(response != null) {
				return response;
			}
			else {
				//получен ACK: отправляем двоичные данные
				if(message.getBinaryData() == null) {
					throw new IOException("Unexpected ACK");
				}
				logger.trace("VIKI <- Binary data ({}) bytes", message.getBinaryData().length);
				// Pacing is derived from the port's current baud rate.
				safeWrite(outputStream, port.getBaudRate(), message.getBinaryData());
				return readMessage();
			}
		} catch(UnsupportedCommOperationException e) {
			throw new IOException(e);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/**
	 * Writes in 255-byte chunks and sleeps after each one for about its transfer time at 10 bits
	 * per byte, with a 2 ms minimum. At 9600 baud a full chunk gives 1000*255*10/9600 = 265 ms.
	 * Empty data writes nothing.
	 */
	protected void safeWrite(OutputStream out, int br, byte[] data) throws IOException {
		try {
			for(int i=0; i<data.length; i+=255) {
				int chunk = Math.min(data.length-i, 255);
				out.write(data, i, chunk);
                //в миллисекундах
                int delay=1000*chunk*10/br;
                Thread.sleep(Math.max(2, delay));
			}
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/**
	 * The check value covers every byte after STX through ETX, so the trailer must stay last and
	 * STX first.
	 */
	private void writeMessage(Message message) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(0x02);			//STX
		buf.write(password);		//пароль
		buf.write(PACKET_ID);		//packetId
		// High nibble then low nibble of the command, each mapped through Utils.toHex; only the
		// low eight bits of the command are carried.
		buf.write((byte) Utils.toHex(message.getCommand() >> 4));
		buf.write((byte) Utils.toHex(message.getCommand() & 0x0F));
		// Separators go only between parameters. With no parameters, ETX directly follows the
		// command.
		for(int i=0; i<message.getParameters().length; i++) {
			if(i > 0) {
				buf.write(0x1C);
			}
			buf.write(message.getParameters()[i].getBytes(CHARSET));
		}
		buf.write(0x03);					//ETX
		// Placeholders keep the array size final so the check value can be patched in place.
		buf.write(0x00); buf.write(0x00);	//LRC filled lower

		byte[] sendBuf = buf.toByteArray();
		int lrc = 0x00;
		// Starts at index 1 to skip STX and stops before the two placeholders. If those bytes XOR
		// to 0x5A, the trailer is toHex(5) then toHex(0xA).
		for(int i=1; i<sendBuf.length-2; i++) {
			lrc ^= sendBuf[i] & 0x00FF;
		}
		lrc &= 0x00FF;
		sendBuf[sendBuf.length-2] = (byte) Utils.toHex(lrc >> 4);
		sendBuf[sendBuf.length-1] = (byte) Utils.toHex(lrc & 0x00F);

		logger.trace("VIKI <- {}", SerialDevice.createDumpString(sendBuf));
		port.getOutputStream().write(sendBuf);
	}

	/**
	 * Чтение сообщения
	 * @return  null - получен <b>одиночный</b> ACK, иной объект Message или throw IOException
	 * @throws java.io.IOException
	 */
	private Message readMessage() throws IOException, UnsupportedCommOperationException {
		// The frame is parsed byte by byte and its XOR is accumulated. Every byte read is kept in
		// readBuf so the finally block can log it even when an exception is thrown.
		ByteArrayOutputStream readBuf = new ByteArrayOutputStream();
		Message response;
		try {
			int lrc = 0x00;

			// This read uses the 60 s timeout set by sendMessage.
			int value = inputStream.read();
			if(value == -1) {
				throw new IOException("No reply");
			}
			readBuf.write(value);

			if(value == 0x06) {
				return null;
			}

			// Applies only after the first byte. A single ACK returns before this point, so the
			// longer timeout stays in place for the reply that follows binary data.
			port.enableReceiveTimeout(RECV_TIMEOUT);

			// The first byte is left out of the XOR, matching writeMessage skipping STX; the
			// packet id is included but not compared.
			value = inputStream.read();	//ID пакета
			readBuf.write(value);

			lrc ^= value & 0x00FF;
			//получаем комманду
			value = inputStream.read();
			if(value == -1) {
				throw new IOException("No command received (1st byte)");
			}
			lrc ^= value & 0x00FF;
			readBuf.write(value);
			// Invalid digits give -1 and are rejected only after ETX, so the whole frame is
			// consumed first.
			int nCmd1 = Utils.hexDigit((char) (value & 0x00FF));

			value = inputStream.read();
			if(value == -1) {
				throw new IOException("No command received (2nd byte)");
			}
			lrc ^= value & 0x00FF;
			readBuf.write(value);
			int nCmd2 = Utils.hexDigit((char) (value & 0x00FF));

			//коды ошибок
			value = inputStream.read();
			if(value == -1) {
				throw new IOException("No response code received (1st byte)");
			}
			lrc ^= value & 0x00FF;
			readBuf.write(value);
			int nResp1 = Utils.hexDigit( (char)(value & 0x00FF));

			value = inputStream.read();
			if(value == -1) {
				throw new IOException("No response code received (2nd byte)");
			}
			lrc ^= value & 0x00FF;
			readBuf.write(value);
			int nResp2 = Utils.hexDigit((char) (value & 0x00FF));

			StringBuilder data = new StringBuilder();
			while(true) {
				value = inputStream.read();
				if(value == -1) {
					throw new IOException("Timeout while receiving response");
				}
				// ETX is XORed before it is recognised, matching writeMessage, which includes ETX
				// in its check.
				lrc ^= value & 0x00FF;
				readBuf.write(value);

				if(value == 0x03) {
					//ETX. Контрольная сумма.
					value = inputStream.read();
					if(value == -1) {
						throw new IOException("No LRC received (1st byte)");
					}
					readBuf.write(value);
					int lrc1 = Utils.hexDigit( (char)(value & 0x00FF) );

					value = inputStream.read();
					if(value == -1) {
						throw new IOException("No LRC received (2nd byte)");
					}
					readBuf.write(value);
					int lrc2 = Utils.hexDigit( (char)(value & 0x00FF) );

					if(nCmd1 == -1 || nCmd2 == -1) {
						throw new IOException("Incorrect hex digit in cmd id");
					}
					// For example, digits 4 and 2 give (4 << 4) | 2 = 0x42.
					int commandId = (nCmd1 << 4) | nCmd2;
					if(nResp1 == -1 || nResp2 == -1) {
						throw new IOException("Incorrect hex digit in response code");
					}
					int nResponseCode = (nResp1 << 4) | nResp2;

					if(lrc1 == -1 || lrc2 == -1) {
						throw new IOException("Incorrect hex digit in LRC");
					}
					int recvLrc = (lrc1 << 4) | lrc2;
					lrc &= 0x00FF;
					// A mismatch rejects the frame.
					if(lrc != recvLrc) {
						throw new IOException(String.format("VIKI -> LRC ERROR! Expected: %02X, received %02X", lrc, recvLrc));
					}
					if(data.length() > 0) {
						// Each byte is appended as the code point of equal value (0-255), then
						// decoded through CHARSET. split() drops trailing empty fields.
						response = new Message(nResponseCode, new String(data.toString().getBytes(Charset.forName("ISO-8859-1")), CHARSET).split("\u001C"));
					}
					else {
						response = new Message(nResponseCode);
					}
					break;
				}
				data.appendCodePoint(value & 0x00FF);
			}
		} finally {
			logger.trace("VIKI -> {}", SerialDevice.createDumpString(readBuf.toByteArray()));
		}
		// response is non-null here because the loop exits only after assigning it or by throwing.
		// A non-zero code is logged but still returned.
		if(!response.isOk()) {
			logger.warn("VIKI -> Error code: 0x{}", Integer.toHexString(response.getResponseCode()));
		}
		return response;
	}

	/**
	 * Serves as both request and reply. In a reply the command field holds the response code, so
	 * getCommand, getResponseCode and isOk all read the same value.
	 */
	public static class Message {
		private int command;
		private String[] parameters = new String[0];
		private byte[] binaryData;
		public static Message LINE_FEED = new Message(0x0A);
		/**
		 * Has code 0, so isOk is true for the line-feed result.
		 */
		public static final Message NULL_RESPONSE = new Message(0x00);

		public Message(int command) {
			this.command = command;
		}

		public Message(int command, String... parameters) {
			this.command = command;
			this.parameters = parameters;
		}

		public Message(int command, byte[] binaryData, String... parameters) {
			this.command = command;
			this.parameters = parameters;
			this.binaryData = binaryData;
		}

		public int getCommand() {
			return command;
		}

		public String[] getParameters() {
			return parameters;
		}

		public int getResponseCode() {
			return command;
		}

		public byte[] getBinaryData() {
			return binaryData;
		}

		@Override
		public String toString() {
			String res = String.format("VIKI Message. Command: %02X, data: ", command);
			for(String s: parameters) {
				res += s + ",";
			}
			return res;
		}

		public boolean isOk() {
			return command == 0;
		}

		public int getParamsCount() {
			return parameters.length;
		}

		/**
		 * An index at or beyond the end gives an empty string; a negative index throws
		 * ArrayIndexOutOfBoundsException. Values are trimmed.
		 */
		public String getParam(int i) {
			if(i < parameters.length) {
				return parameters[i].trim();
			}
			return "";
		}
	}
}
