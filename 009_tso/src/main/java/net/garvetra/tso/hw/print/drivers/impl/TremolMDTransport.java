/*
 * Frames command messages to a serial device and parses its replies. transact first drains stale
 * input and advances the sequence byte nbl. It then sends the frame and waits for a reply,
 * resending every 500 ms after a repetition request, a timed-out first byte or an unknown first
 * byte, until the time budget runs out. send builds the frame as STX, length, nbl, command, cp1251
 * data joined by ';', two checksum digits, then ETX. receive dispatches on the first byte to ACK,
 * NAK, RR or message parsing. nbl is static, so every instance shares it, and readMessage rejects
 * a reply whose sequence byte differs from it.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TremolMDTransport {
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private SerialPort port;
	/**
	 * Shared by all instances in the JVM; transact keeps it in the range 0x20 to 0xFF.
	 */
	private static int nbl = 32;
	private static final int STX = 0x02;
	private static final int ETX = 0x0A;
	private static final int ACK = 0x06;
	private static final int NAK = 0x15;
	private static final int RR = 0x0E;
	
	private static final int DEFAULT_TIMEOUT = 2000;
	/**
	 * Used only for outgoing data; incoming bytes are turned into chars by their numeric value.
	 */
	private Charset CP_1251 = Charset.forName("cp1251");
	
	public static class ProtocolException extends Exception {
		public ProtocolException() {
			super();
		}
		
		public ProtocolException(String message) {
			super(message);
		}
		
		
		/**
		 * The private constructor means only code in this file can throw it.
		 */
		public static class ByteTimedOut extends ProtocolException {
			private ByteTimedOut() {
				super("Incoming byte timed out");
			}
		}
	}
	
	public static class Message {
		private char command;
		/**
		 * Order is kept, and send joins the entries with ';'.
		 */
		private List<String> data = new ArrayList<String>();
		
		public Message(char command, String ... data) {
			this.command = command;
			for (String d:data) {
				this.data.add(d);
			}
		}
		
		public char getCommand() {
			return command;
		}
		
		public List<String> getData() {
			return data;
		}
		
		@Override
		public String toString() {
			StringBuilder res = new StringBuilder("CMD: ");
			// The command is printed in hex: command '0' (0x30) gives "CMD: 30h".
			res.append(Integer.toString(command, 16));
			res.append("h, DATA:");
			for(int i = 0; i < data.size(); i++) {
				if (i > 0) {
					res.append(";");
				}
				res.append(data.get(i));
			}
			return res.toString();
		}
	}
	
	public static abstract class Response {
		
	}
	
	public static class NakResponse extends Response {}
	
	public static class RepetitionRequest extends Response {}
	
	public static class AckResponse extends Response {
		private int cmdError;
		private int fdError;
		
		/**
		 * The parameter order is fdError then cmdError; readAck passes its two status digits in
		 * that order.
		 */
		public AckResponse(int fdError, int cmdError) {
			this.fdError = fdError;
			this.cmdError = cmdError;
		}
		
		public int getFdError() {
			return fdError;
		}
		
		public int getCmdError() {
			return cmdError;
		}
	}
	
	public static class MessageResponse extends Response {
		private char command;
		private List<String> data = new ArrayList<String>();
		/**
		 * The raw payload bytes, kept alongside the split strings; null when the second
		 * constructor is used.
		 */
		private byte [] binaryData;
		
		public MessageResponse(char command, byte [] bData, String ... sData) {
			this.command = command;
			for (String d:sData) {
				data.add(d);
			}
			this.binaryData = bData;
		}
		
		public MessageResponse(char command, String ... sData) {
			this.command = command;
			for (String d:sData) {
				data.add(d);
			}
		}
		
		public char getCommand() {
			return command;
		}
		
		public List<String> getData() {
			return data;
		}
		
		public byte[] getBinaryData() {
			return binaryData;
		}
	}

	public TremolMDTransport(SerialPort port) {
		this.port = port;
	}
	
	/**
	 * DEFAULT_TIMEOUT (2000 ms) is the total budget for all resends, not a limit per attempt.
	 */
	public Response transact(Message message) throws IOException {
		return transact(message, DEFAULT_TIMEOUT);
	}
	
	public Response transact(Message message, int timeout) throws IOException {
		InputStream is = port.getInputStream();
		// Draining first keeps a late reply to an earlier command from being taken as the reply to
		// this one.
		if (is.available() > 0) {
			ByteArrayOutputStream junk = new ByteArrayOutputStream();
			while(is.available() > 0) {
				junk.write(is.read());
			}
			logger.trace("TREMOL -> (JUNK) {}", SerialDevice.createDumpString(junk.toByteArray()));
		}
		
		// Advanced once per transact, not once per resend, so resent frames carry the same value;
		// 0xFF steps to 0x100 and resets to 0x20.
		nbl++;
		if (nbl > 0xFF) {
			nbl = 0x20;
		}
		
		long start = System.currentTimeMillis();
		while(true) {
			// Each receive gets only the time that is left, and the loop throws EOFException once
			// none remains.
			long t = timeout - (System.currentTimeMillis() - start);
			if (t <= 0) {
				throw new EOFException("Response timed out");
			}
			send(message);
			Response response;
			try {
				response = receive((int) t);
			} catch (ProtocolException e) {
				throw new IOException("Incorrect device response", e);
			}
			// A RepetitionRequest or a null result falls through to the sleep and resend below.
			if (response instanceof AckResponse) {
				return response;
			} else if (response instanceof NakResponse) {
				throw new IOException("Device rejected command");
			} else if (response instanceof MessageResponse) {
				return response;
			}
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the interruption is turned into
				// IOException.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted");
			}
		}
	}
	
	/**
	 * Writes one frame; the length byte and checksum are patched in after the body is assembled.
	 */
	protected void send(Message message) throws IOException {
		OutputStream os = port.getOutputStream();
		
		ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
		dataBuf.write(STX);
		// Placeholder for the length byte, which is filled in once the frame size is known.
		dataBuf.write(0x00);
		dataBuf.write(nbl);
		dataBuf.write(message.command);
		for(int i = 0; i < message.getData().size(); i++) {
			if (i > 0) {
				dataBuf.write(';');
			}
			String d = message.getData().get(i);
			dataBuf.write(d.getBytes(CP_1251));
		}
		// Two placeholders for the checksum digits.
		dataBuf.write(0x00);
		dataBuf.write(0x00);
		dataBuf.write(ETX);
		// The length byte is the frame size minus 4 plus 0x20: a command with no data makes a
		// 7-byte frame, which gives 0x23.
		byte[] dataBytes = dataBuf.toByteArray();
		
		//set length
		dataBytes[1] = (byte) (dataBytes.length - 4 + 0x20);
		
		//calculate cs
		int cs = 0;
		// XORs every byte from the length byte through the last data byte. Bytes of 0x80 and above
		// sign-extend, which the mask below strips back to 8 bits.
		for(int i = 1; i < dataBytes.length-3; i++) {
			cs = cs^dataBytes[i];
		}
		cs = cs&0xff;
		// Each nibble is sent as 0x30 plus its value: cs 0x5A becomes '5' (0x35) and 0x3A.
		dataBytes[dataBytes.length-3] = (byte) (0x30 + (cs>>4));
		dataBytes[dataBytes.length-2] = (byte) (0x30 + (cs&0xf));
		
		logger.trace("TREMOL (RAW) <- {}", SerialDevice.createDumpString(dataBytes));
		
		os.write(dataBytes);
	}
	
	protected Response receive(int timeout) throws IOException, ProtocolException {
		try {
			// The timeout applies to each read, and the code treats -1 from read as a byte that
			// timed out.
			port.enableReceiveTimeout(timeout);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException(e);
		}
		InputStream is = port.getInputStream();
		int b = is.read();
		// A null reply makes transact resend the command.
		if (b == -1) {
			return null;
		}
		ByteArrayOutputStream tracebuf = new ByteArrayOutputStream();
		tracebuf.write(b);
		try {
			if (b == ACK) {
				return readAck(is, tracebuf);
			} else if (b == NAK) {
				return new NakResponse();
			} else if (b == RR) {
				return new RepetitionRequest();
			} else if (b == STX) {
				return readMessage(is, tracebuf);
			} else {
				// The bytes that follow an unknown first byte stay in the stream.
				return null;
			}
		} finally {
			// Logging in finally records partial frames even when parsing throws.
			if (tracebuf.size() > 0) {
				logger.trace("TREMOL -> (RAW) {}", SerialDevice.createDumpString(tracebuf.toByteArray()));
			}
		}
	}

	private Response readMessage(InputStream is, ByteArrayOutputStream tracebuf) throws IOException,
		ProtocolException {
		int b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		
		// The length counts nbl, command and data, so there are len - 3 data bytes: a length byte
		// of 0x28 gives len 8 and 5 data bytes.
		int len = b - 0x20;
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}		
		tracebuf.write(b);
		
		int receivedNbl = b;
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);

		char cmd = (char)b;
		
		StringBuilder sData = new StringBuilder();
		ByteArrayOutputStream bData = new ByteArrayOutputStream();
		for(int i = 0; i < len-3; i++) {
			b = is.read();
			if (b == -1) {
				throw new ProtocolException.ByteTimedOut();
			}
			tracebuf.write(b);
			sData.append((char) b);
			bData.write(b);
		}
		
		//cs
		b = is.read();
		// These two bytes are the checksum digits; they are only added to the trace.
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		if (b != ETX) {
			// A wrong terminator is also reported as ByteTimedOut.
			throw new ProtocolException.ByteTimedOut();
		}
		
		// This check runs after the whole frame has been consumed, so a mismatch leaves the stream
		// at a frame boundary.
		if (receivedNbl != nbl) {
			throw new ProtocolException("Incorrect NBL");
		}
		if (sData.length() > 0 || bData.size() > 0) {
			// String.split drops trailing empty entries: "12;AB" gives ["12","AB"], and "12;;"
			// gives ["12"].
			return new MessageResponse(cmd, bData.toByteArray(), sData.toString().split(";"));
		} else {
			return new MessageResponse(cmd);
		}
	}

	/**
	 * After ACK the frame holds one byte that is not interpreted, two status digits, two more
	 * bytes, then ETX. Each digit becomes its numeric value, so '3' gives 3, while a non-digit
	 * byte gives some other number.
	 */
	private AckResponse readAck(InputStream is, ByteArrayOutputStream tracebuf) throws ProtocolException,
		IOException {
		int b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		int ste1 = b - '0';
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		int ste2 = b - '0';
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		
		b = is.read();
		if (b == -1) {
			throw new ProtocolException.ByteTimedOut();
		}
		tracebuf.write(b);
		if (b != ETX) {
			throw new ProtocolException("ETX expected");
		}
		
		return new AckResponse(ste1, ste2);
	}
}
