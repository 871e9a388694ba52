package net.garvetra.tso.hw.cashin.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Low level implementation of CCNet protocol.
 */
public class CCNETProtocol {
	/**
	 * Receive timeout of 200 ms; readCommand treats -1 from read as this timeout expiring and
	 * aborts the frame.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	// COMMAND CODES
	public static final int STX = 0x02;
	public static final int COMMAND_ACK = 0x00;
	public static final int COMMAND_NACK = 0xFF;

	public static final int COMMAND_RESET = 0x30;

	public static final int COMMAND_POLL = 0x33;
	public static final int COMMAND_ENABLE_BILLS = 0x34;
	public static final int COMMAND_IDENTIFY = 0x37;

	private SerialPort port;
	private int deviceAddr = 3;

	public CCNETProtocol(SerialPort port) {
		this.port = port;
		try {
			// Failure to set the timeout is ignored and the port is used with its default read
			// behaviour.
			port.enableReceiveTimeout(200);
		} catch (UnsupportedCommOperationException e) {
		}
	}

	/**
	 * Reads one frame: STX, ADR, LNG, CMD, data, CRC low byte, CRC high byte. Bytes before STX are
	 * skipped.
	 */
	protected Command readCommand() throws IOException, CCNetException {
		InputStream is = port.getInputStream();
		// wait for STX
		int b;
		do {
			b = is.read();
			if (b == -1) {
				throw new IOException("STX timed out");
			}
		} while (b!= STX);
		logger.trace("CCNET -> STX");

		int adr = is.read();
		if (adr == -1) {
			throw new IOException("ADR timed out");
		}
		int lng = is.read();
		if (lng == -1) {
			throw new IOException("LEN timed out");
		}
		int cmd = is.read();
		if (cmd == -1) {
			throw new IOException("CMD timed out");
		}
		// LNG counts the whole frame, so 6 means no data. For example, LNG 9 carries 9 - 6 = 3
		// data bytes. Anything outside 6..50 is rejected after CMD has already been consumed.
		if ( lng < 6 || lng >50 ) {
			throw new IOException("Incorrect command length: " + lng );
		}
		byte[] cmdData = null;
		if (lng > 6) {
			cmdData = new byte[lng-6];
			for (int i = 0; i < cmdData.length; i++) {
				b = is.read();
				if (b == -1) {
					throw new IOException("DATA timed out");
				}
				cmdData[i] = (byte) b;
			}
		}
		b = is.read();
		if (b == -1) {
			throw new IOException("CRC timed out");
		}
		int crc = b & 0x00FF;
		b = is.read();
		if (b == -1) {
			throw new IOException("CRC timed out");
		}
		// The CRC arrives little-endian: low byte first, then high.
		crc |= (b<<8)&0xFF00;

		logger.trace("CCNET -> {}", SerialDevice.createDumpString(new byte[] {(byte) STX, (byte) adr, (byte) lng, (byte) cmd}, cmdData, new byte[] {(byte) (crc & 0xFF), (byte) (crc >> 8)}));

		int crc16 = 0;
		crc16 = calcCrc16UnsignedByte(crc16, STX);
		crc16 = calcCrc16UnsignedByte(crc16, adr);
		crc16 = calcCrc16UnsignedByte(crc16, lng);
		crc16 = calcCrc16UnsignedByte(crc16, cmd);
		crc16 = calcCrc16(crc16, cmdData);
		// Only a CRC mismatch raises CCNetException, which transactCommand answers with NACK.
		// Timeouts and bad lengths are plain IOExceptions and send nothing.
		if (crc16 != crc) {
			throw new CCNetException("CRC error");
		}

		return new Command(adr, cmd, cmdData);
	}

	/**
	 * Writes the same frame layout readCommand parses, with LNG = data length + 6.
	 */
	protected void sendCommand(Command command) throws IOException {
		int crc = 0;
		crc = calcCrc16UnsignedByte(crc, STX);
		crc = calcCrc16UnsignedByte(crc, command.getAdr());
		crc = calcCrc16UnsignedByte(crc, (command.getCmdData() == null ? 0 : command.getCmdData().length) + 6);
		crc = calcCrc16UnsignedByte(crc, command.getCmd());
		crc = calcCrc16(crc, command.getCmdData());
		// Keeps crc to 16 bits so crc >> 8 yields exactly the high byte.
		crc &= 0xFFFF;

		logger.trace("CCNET <- {}", SerialDevice.createDumpString(new byte[] {(byte) STX, (byte) command.getAdr(), (byte) (command.getCmdData().length + 6), (byte) command.getCmd()}, command.getCmdData(), new byte[] {(byte) (crc & 0xFF), (byte) (crc >> 8)}));

		OutputStream os = port.getOutputStream();
		os.write(STX);
		os.write(command.getAdr());
		os.write(command.getCmdData().length + 6);
		os.write(command.getCmd());
		if (command.getCmdData() != null) {
			os.write(command.getCmdData());
		}
		os.write(crc & 0xFF);
		os.write(crc >> 8);
	}

	/**
	 * Sends command to device and reads the response command in atomic manner:
	 * it will return response only for own command.
	 * Acknowledges a non-ACK response with ACK and answers a CRC error with NACK.
	 * @param command command to send.
	 * @return response command.
	 * @throws IOException
	 */
	public synchronized Command transactCommand(Command command) throws IOException {
		sendCommand(command);
		try {
			Command response = readCommand();
			if (response.getCmd() != COMMAND_ACK) {
				sendCommand(createAckCommand());
			}
			return response;
		} catch (CCNetException e) {
			sendCommand(createNackCommand());
			throw e;
		}
	}

	/**
	 * Calculates CRC16 (polynomial 0x8408) using initial value and byte array in data
	 * @param initialValue initial value
	 * @param data data to process
	 * @return calculated CRC16
	 */
	public static int calcCrc16(int initialValue, byte[] data) {
		if (data == null) {
			return initialValue;
		}
		int crc = initialValue;
		for (int i = 0; i < data.length; i++) {
			// Turns a signed byte into 0..255, e.g. -1 becomes 255.
			crc = calcCrc16UnsignedByte(crc, (data[i] + 256) & 0xff);
		}
		return crc;
	}

	/**
	 * Feeds the low byte first, then the high byte.
	 */
	public static int calcCrc16UnsignedShort(int initialValue, int data) {
		return calcCrc16UnsignedByte(calcCrc16UnsignedByte(initialValue, data & 0xFF), data >> 8);
	}

	/**
	 * Reflected CRC-16 step over one byte. The result always stays within 0..0xFFFF.
	 */
	public static int calcCrc16UnsignedByte(int initialValue, int data) {
		int crc = initialValue;
		crc ^= data;
		crc &= 0xffff;
		for(int j = 0; j < 8; j++) {
			if((crc&0x01) != 0) {
				crc >>= 1;
				crc ^= 0x8408;
			} else {
				crc >>= 1;
			}
			crc &= 0xffff;
		}
		return crc;
	}

	/**
	 * Every command built here carries deviceAddr.
	 */
	public Command createCommand(int cmd, byte[] cmdData) {
		return new Command(deviceAddr, cmd, cmdData);
	}

	public Command createAckCommand() {
		return new Command(deviceAddr, COMMAND_ACK, null);
	}

	public Command createNackCommand() {
		return new Command(deviceAddr, COMMAND_NACK, null);
	}

	public static class Command {
		private int adr;
		int cmd;
		byte[] cmdData;

		public Command(int adr, int cmd, byte[] cmdData) {
			this.adr = adr;
			this.cmd = cmd;
			// A null payload is stored as an empty array, so getCmdData never returns null.
			this.cmdData = cmdData == null ? new byte[0] : cmdData;
		}

		public final int getAdr() {
			return adr;
		}

		public final int getCmd() {
			return cmd;
		}

		public final byte[] getCmdData() {
			return cmdData;
		}
	}

	public static class CCNetException extends IOException {
		/**
	     * Constructs a <code>CCNetException</code> with no detail message.
	     * A detail message is a String that describes this particular exception.
	     */
		CCNetException() {
		}

		/**
		    * Constructs a <code>CCNetException</code> with the specified detail message and cause.
		    * A detail message is a String that describes this particular exception.
		    *
		    * @param message the String that contains a detailed message
		    * @param cause the cause
		    */
		CCNetException(String message, Throwable cause) {
			super(message, cause);
		}
		/**
		    * Constructs a <code>CCNetException</code> with the specified detail message.
		    * A detail message is a String that describes this particular exception.
		    *
		    * @param   message   the String that contains a detailed message
		    */
		CCNetException(String message) {
			super(message);
		}
		/**
		    * Constructs a <code>CCNetException</code> with the specified cause.
		    *
		    * @param   cause   the cause
		    */
		CCNetException(Throwable cause) {
			super(cause);
		}

	}

}
