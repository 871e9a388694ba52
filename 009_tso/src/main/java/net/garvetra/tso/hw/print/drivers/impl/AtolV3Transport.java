/*
 * Implements a framed, acknowledged serial transport for a fiscal-style device. Each command is
 * wrapped in a buffer "add" request, then framed with a start byte, a length, a transport id, byte
 * stuffing and a CRC-8, and written to the port. A background reader thread decodes incoming
 * frames. It routes them by transport id to the MessageV3 in transportWaitMap, or, for id 240,
 * acknowledges them and routes them by TID to the one in asyncReplyMap. Callers block on
 * MessageV3, a Future whose state the reader sets under the message's own monitor, so startReader
 * must run before sendMessage or reset, or every call ends in a timeout.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtolV3Transport implements AtolTransport {
	protected Logger logger = LoggerFactory.getLogger(getClass());


	public static Charset CP_866 = Charset.forName("cp866");

 	private SerialPort port;
	private int password;
	private int cashierPassword;
	private boolean writePassword;
	private InputStream inputStream;
	private OutputStream outputStream;
	private BackgroundReader reader;

	public final static int FLAG_NEED_RESULT = 1;
	public final static int FLAG_IGNORE_ERROR = 2;
	public final static int FLAG_WAIT_ASYNC_DATA = 4;

	/**
	 * Keyed by per-frame transport id; an entry is removed when a transport reply with that id
	 * arrives or when writing its frame fails.
	 */
	private Map<Byte, MessageV3> transportWaitMap = new HashMap<Byte, MessageV3>();
	/**
	 * Keyed by the TID inside an add request; sendMessage fills it and the reader looks up async
	 * replies here.
	 */
	private Map<Byte, MessageV3> asyncReplyMap = new HashMap<Byte, MessageV3>();
	private MessageReceiver receiver;

	private static int transportIdCounter = 0;
	/**
	 * The first call returns 0, then 1..222 in a cycle: after returning 222 the counter hits 223
	 * and resets to 1. So 240, the async-reply id, is never produced. The counter is static,
	 * shared by all instances.
	 */
	private static byte getNextTransportId() {
		synchronized(AtolV3Transport.class) {
			byte r = (byte) transportIdCounter;
			transportIdCounter++;
			if (transportIdCounter >= 223)
				transportIdCounter = 1;
			return r;
		}
	}

	public AtolV3Transport(SerialPort port, int password) throws IOException {
		this.port = port;
		inputStream = port.getInputStream();
		outputStream = port.getOutputStream();
		try {
			// The reader treats read() returning -1 as this 500 ms timeout: outside a frame it
			// just loops again, inside a frame it drops the partial frame.
			port.enableReceiveTimeout(500);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException(e);
		}
		this.password = password;
		writePassword = true;
	}
	
	@Override
	public void startReader(MessageReceiver receiver) {
		this.receiver = receiver;
		reader = new BackgroundReader();
		reader.start();
	}

	@Override
	public void stopReader() {
		if (reader != null && reader.isAlive()) {
			// The reader checks interruption only at the top of its loop, which it reaches at each
			// frame end, each receive timeout or each dropped frame.
			reader.interrupt();
			try {
				reader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void reset() throws IOException {
		// send blocks for up to five 500 ms acknowledgement waits before the get below adds its
		// own 500 ms limit; an abort completes only on a RESULT or INPROGRESS transport reply.
		MessageV3 abortMessage = MessageV3.abort();
		send(abortMessage);
		try {
			abortMessage.get(500, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted");
		} catch (TimeoutException e) {
			throw new IOException("Reset timed out");
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException)
				throw (IOException)e.getCause();
			throw new IOException(e.getCause().getMessage(), e.getCause());
		}
	}

	@Override
	public Message sendMessage(Message message) throws IOException {
		return sendMessage(message, true);
	}

	@Override
	public Message sendMessage(Message message, boolean needResponse) throws IOException {
		// Registered before sending so that an async reply arriving right after the frame goes out
		// can already be matched by TID.
		MessageV3 m = MessageV3.add(password, message);
		synchronized (asyncReplyMap) {
			asyncReplyMap.put(m.getTid(), m);
		}
		send(m);
		try {
			// A missing transport acknowledgement fails sooner than this limit, because waitResult
			// sets an error 500 ms after the last send.
			return m.get(getCommandTimeout(message.getCommand()), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Thread interrupted");
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException)
				throw (IOException)e.getCause();
			throw new IOException(e.getCause().getMessage(), e.getCause());
		} catch (TimeoutException e) {
			throw new IOException("No reply");
		}
	}
	
	/**
	 * Every command maps to 45000 ms.
	 */
	private long getCommandTimeout(int command) {
		switch(command) {
			default:
				return 45000;
		}
	}
	
	private void send(MessageV3 message) {
		byte id = getNextTransportId();
		synchronized (transportWaitMap) {
			transportWaitMap.put(id, message);
		}
		// Example: with no acknowledgement the frame is written at retry 0..4, five writes in
		// total, with a 500 ms wait after each.
		int retry = 0;
		try {
			while (true) {
				sendInternal(message, id);
				synchronized(message) {
					if (message.trAckReceived)
						return;
					// wait releases the monitor so the reader's synchronized transportReply can
					// set trAckReceived; the check before waiting covers a reply that arrived
					// during sendInternal.
					message.wait(500);
					if (message.trAckReceived)
						return;					
				}
				retry++;
				if (retry < 5) {
					continue;
				}
				// Gives up without an error; the caller's get then fails with "Transport reply
				// timed out", since trAckReceived is still false.
				return;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Frame layout: 0xFE, length low 7 bits, length high bits, transport id, stuffed body, stuffed
	 * CRC.
	 */
	private void sendInternal(MessageV3 message, byte id) {
		byte[] msgBody = message.getBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(0xfe);
		// The length counts unstuffed body bytes. Example: 300 bytes gives 0x2C (300 & 0x7F) and
		// 0x02 (300 >> 7), and 2*128+44 = 300.
		buf.write(msgBody.length & 0x7f);
		buf.write((msgBody.length >> 7) & 0xFF);
		buf.write(id);
		for (int i = 0; i < msgBody.length; ++i) {
			// 0xFE and 0xFD must not appear raw in the body, so each becomes 0xFD followed by 0xEE
			// or 0xED; the reader reverses this.
			if (msgBody[i] == (byte)0xfe) {
				buf.write(0xfd);
				buf.write(0xee);
			} else if (msgBody[i] == (byte)0xfd) {
				buf.write(0xfd);
				buf.write(0xed);
			} else
				buf.write(msgBody[i]);
		}
		byte[] trBody = buf.toByteArray();
		int crc = 0xFF;
		// The CRC starts at 0xFF and covers the id and the stuffed body, skipping the start byte
		// and both length bytes.
		for (int i = 3; i < trBody.length; ++i) {
			crc = updateCrc8(crc, trBody[i]);
		}
		// The CRC byte is stuffed the same way as body bytes.
		if (crc == 0xfd) {
			buf.write(0xfd);
			buf.write(0xed);
		} else if (crc == 0xfe) {
			buf.write(0xfd);
			buf.write(0xee);
		} else {
			buf.write(crc);
		}
		trBody = buf.toByteArray();
		try {
			logger.trace("ATOLv3 <- {}", SerialDevice.createDumpString(trBody));
			// waitResult measures its 500 ms acknowledgement deadline from this time, so each
			// retry restarts the deadline.
			message.timeSent = System.currentTimeMillis();
			// Both caller threads and the reader thread (sending acks) write here, so writes are
			// serialized to keep frames from interleaving.
			synchronized (outputStream) {
				outputStream.write(trBody);
			}			
		} catch (IOException e) {
			// A failed write completes the message with the error and drops its id so no reply is
			// routed to it.
			message.ioError(e);
			synchronized (transportWaitMap) {
				transportWaitMap.remove(id);
			}
		}
	}

	/**
	 * CRC-8 with polynomial 0x31, most significant bit first, starting from the value the caller
	 * passes; the final mask drops bits shifted above bit 7.
	 */
	public static int updateCrc8(int crc, byte b) {
		crc = crc ^ (b & 0xFF);
		for (int i = 0; i < 8; ++i) {
			if ((crc & 0x80) != 0)
				crc = (crc << 1) ^ 0x31;
			else
				crc = crc << 1;
		}
		return crc & 0xFF;
	}

	/**
	 * Daemon thread, so it does not keep the JVM alive; it exits on interruption or on an
	 * IOException from the port.
	 */
	private class BackgroundReader extends Thread {
		private boolean stopped;
		public BackgroundReader() {
			setDaemon(true);
			setName("ATOL background reader");
		}

		@Override
		public void run() {
			try {
				ByteArrayOutputStream traceBuf = new ByteArrayOutputStream();
				ByteArrayOutputStream messageBody = new ByteArrayOutputStream();
				readLoop:
				while (!isInterrupted() && !stopped) {
					traceBuf.reset();
					messageBody.reset();
					// read from input until 0xfe
					try {
						while (true) {
							int b = inputStream.read();
							if (b == -1)
								continue readLoop;
							// Bytes before a start byte cannot belong to a frame and are only
							// logged as junk.
							if (b == 0xfe) {
								break;
							}
							traceBuf.write(b);
						}
					} finally {
						if (traceBuf.size() > 0) {
							logger.trace("ATOLv3 (JUNK) -> {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
						}
					}
					
					traceBuf.reset();
					traceBuf.write(((byte)0xfe));
					int b;
					int id;
					try {
						b = inputStream.read();
						if (b == -1)
							throw new MsgTimeOut("LEN[0]");
						traceBuf.write(b);
						int len = b & 0x7f;
						b = inputStream.read();
						if (b == -1)
							throw new MsgTimeOut("LEN[1]");
						traceBuf.write(b);
						len |= ((b & 0xFF) << 7);
						
						id = inputStream.read();
						if (id == -1)
							throw new MsgTimeOut("id");
						traceBuf.write(id);
						// The loop runs len times over decoded bytes, so an escape pair consumes
						// two wire bytes in one iteration.
						for (int i = 0; i < len; i++) {
							b = inputStream.read();
							if (b == -1)
								throw new MsgTimeOut("data");
							traceBuf.write(b);
							
							if (b == 0xfd) {
								b = inputStream.read();
								if (b == -1)
									throw new MsgTimeOut("data");
								traceBuf.write(b);
								
								if (b == 0xee)
									messageBody.write(((byte)0xfe));
								else if (b == 0xed)
									messageBody.write(((byte)0xfd));
								else
									throw new MsgTimeOut("correctly stuffed data. Expected TESC or TSTX");
							} else {
								messageBody.write(b);
							}
						}						
						// Mirrors the sender: traceBuf holds start, two length bytes, id and
						// stuffed data, so index 3 starts at the id.
						byte[] frame = traceBuf.toByteArray();
						int crc = 0xFF;
						for (int i = 3; i < frame.length; ++i) {
							crc = updateCrc8(crc, frame[i]);
						}
						int crc8 = inputStream.read();
						if (crc8 == -1)
							throw new MsgTimeOut("crc");
						traceBuf.write(crc8);
						if (crc8 == 0xfd) {
							crc8 = inputStream.read();
							if (crc8 == -1)
								throw new MsgTimeOut("crc");
							traceBuf.write(crc8);
							// An invalid escape maps to -1, which never equals a CRC in 0..255, so
							// the frame is rejected.
							crc8 = crc8 == 0xee ? 0xfe : (crc8 == 0xed ? 0xfd : -1);
						}
						if (crc8 != crc)
							throw new MsgTimeOut("valid crc");
					} catch (MsgTimeOut e) {
						logger.warn(e.getMessage());
						continue;
					} finally {
						if (traceBuf.size() > 0) {
							logger.trace("ATOLv3 -> {}", SerialDevice.createDumpString(traceBuf.toByteArray()));
						}
					}
					
					byte[] messageBodyBytes = messageBody.toByteArray();

					// Any id other than 240 is a reply to a frame this side sent under that
					// transport id.
					if (id != 240) {		// Transport command reply
						synchronized(transportWaitMap) {
							MessageV3 awaitingMsg = transportWaitMap.get((byte)id);
							if (awaitingMsg != null) {
								try {
									// The first body byte is the status code and the rest is data.
									// An empty body throws inside the try and completes the
									// message with an error.
									awaitingMsg.transportReply(messageBodyBytes[0]&0xFF,
											messageBodyBytes.length == 1 ? new byte[0] : Arrays.copyOfRange(messageBodyBytes, 1, messageBodyBytes.length));
								} catch (Exception e) {
									awaitingMsg.ioError(new IOException("Unexpected error: " + e.getMessage(), e));
								}
							} else {
								logger.warn("Unexpected transport reply with id {}", Integer.toHexString(id));
							}
							// Removed even when no message matched, so each transport id gets at
							// most one reply.
							transportWaitMap.remove((byte)id);
						}
					} else {		// Async reply
						// Async body layout: status code, TID, then data.
						if (messageBodyBytes.length < 2) {
							logger.warn("Incorrect async reply: too few bytes");
							continue;
						}
						byte tid = messageBodyBytes[1];
						// The ack goes out before dispatching, under a fresh transport id
						// registered in transportWaitMap, so the device's transport reply to the
						// ack finds an entry instead of being logged as unexpected.
						MessageV3 ack = MessageV3.ack(tid);
						byte ackId = getNextTransportId();
						synchronized (transportWaitMap) {
							transportWaitMap.put(ackId, ack);
						}
						sendInternal(ack, ackId);
						synchronized (asyncReplyMap) {
							MessageV3 awaitingMsg = asyncReplyMap.get(tid);
							if (awaitingMsg != null) {
								try {
									awaitingMsg.asyncReply(messageBodyBytes[0]&0xFF, Arrays.copyOfRange(messageBodyBytes, 2, messageBodyBytes.length));
								} catch (Exception e) {
									awaitingMsg.ioError(new IOException("Unexpected error: " + e.getMessage(), e));
								}									
							} else {
								logger.warn("Unexpected Async reply with TID {}", Integer.toHexString(tid&0xFF));
							}
						}
					}
				}
			} catch (IOException e) {
					logger.warn("Port closed or error occured", e);
			}
		}
	}

	/**
	 * Thrown for both missing bytes and malformed frames; the text names what was expected.
	 */
	private static class MsgTimeOut extends Exception {
		private static final long serialVersionUID = 1L;
		public MsgTimeOut(String msg) {
			super("ATOLv3 timed out while waiting for " + msg);
		}
	}

	public static class BufferTasksStopped extends IOException {
		private static final long serialVersionUID = 1L;
		public BufferTasksStopped() {
			super("Buffer is in error state");
		}
	}

	public static final int BUFCMD_ADD = 0xC1;
	public static final int BUFCMD_ACK = 0xC2;
	public static final int BUFCMD_REQ = 0xC3;
	public static final int BUFCMD_ABORT = 0xC4;
	public static final int BUFCMD_ACKADD = 0xC5;

	public static final int BUFSTAT_PENDING = 0xA1;
	public static final int BUFSTAT_INPROGRESS = 0xA2;
	public static final int BUFSTAT_RESULT = 0xA3;
	public static final int BUFSTAT_ERROR = 0xA4;
	public static final int BUFSTAT_STOPPED = 0xA5;
	public static final int BUFSTAT_ASYNCRESULT = 0xA6;
	public static final int BUFSTAT_ASYNCERROR = 0xA7;
	public static final int BUFSTAT_WAITING = 0xA8;

	public static final int T_STX = 0xFE;
	public static final int T_ESC = 0xFD;
	public static final int T_TSTX = 0xEE;
	public static final int T_TESC = 0xED;

	public static final int E_OVERFLOW = 0xB1;
	public static final int E_EXISTS = 0xB2;
	public static final int E_NOTFOUND = 0xB3;
	public static final int E_ILLEGALVALUE = 0xB4;

	/**
	 * done, messageResult and exceptionResult form the completion state, guarded by this object's
	 * monitor; any one being set makes the Future done.
	 */
	public static class MessageV3 implements Future<Message> {
		private static int tIdCounter = 1;

		private byte tid = -1;
		private byte[] body;

		private boolean done;
		private IOException exceptionResult;
		private Message messageResult;
		/**
		 * Set by the first transport reply; until then waitResult allows only 500 ms after
		 * timeSent instead of the caller's full timeout.
		 */
		private boolean trAckReceived;

		private volatile long timeSent;

		/**
		 * Returns 1..222 in a cycle, never 0.
		 */
		private static byte getNextTId() {
			synchronized(MessageV3.class) {
				byte r = (byte)tIdCounter;
				tIdCounter++;
				if (tIdCounter >= 223)
					tIdCounter = 1;
				return r;
			}
		}

		private synchronized void ioError(IOException e) {
			exceptionResult = e;
			notifyAll();
		}

		private synchronized void transportReply(int code, byte[] data) {
			trAckReceived = true;
			// For an abort, codes other than RESULT, INPROGRESS or ERROR only wake waiters; the
			// request stays not done.
			if (body[0] == (byte)BUFCMD_ABORT) {
				if (code == BUFSTAT_RESULT || code == BUFSTAT_INPROGRESS)
					done = true;
				else if (code == BUFSTAT_ERROR)
					exceptionResult = new IOException("Clear buffer error");
				notifyAll();
			} else if (body[0] == (byte)BUFCMD_ADD) {
				// Codes without a case, such as PENDING, set trAckReceived without notifying, and
				// send's timed wait still sees the flag after it expires. INPROGRESS does not
				// complete the request; it only wakes send, and the result arrives later through
				// asyncReply.
				switch (code) {
					case BUFSTAT_INPROGRESS:
						notifyAll();
						break;

					case BUFSTAT_RESULT:
					case BUFSTAT_ERROR:
						// The first data byte becomes the message's command field, and the whole
						// data is kept as its payload.
						messageResult = new Message(data[0]&0xFF, new byte[][] { data });
						notifyAll();
						break;

					case BUFSTAT_STOPPED:
						exceptionResult = new BufferTasksStopped();
						notifyAll();
						break;

					case E_OVERFLOW:
						exceptionResult = new IOException("KKM buffer overflow");
						notifyAll();
						break;

					case E_EXISTS:
						exceptionResult = new IOException("Duplicate TID: " + Integer.toHexString(tid));
						notifyAll();
						break;

					case E_ILLEGALVALUE:
						exceptionResult = new IOException("Illegal transport value, code " + data[0]);
						notifyAll();
						break;
				}
			} else {
				// Any other request type, such as an ack, completes with "Not supported" on its
				// transport reply.
				exceptionResult = new IOException("Not supported");
				notifyAll();
			}
		}
		
		public synchronized void asyncReply(int code, byte[] data) {
			if (code != BUFSTAT_ASYNCERROR && code != BUFSTAT_ASYNCRESULT)
				exceptionResult = new IOException("Unknown buffer code for async reply: " + Integer.toString(code));
			else {
				// An async reply with no data completes with done set and a null result, so get
				// returns null.
				if (data == null || data.length <= 0) {
					messageResult = null;
					done = true;
				} else {
					messageResult = new Message(data[0] & 0xff, new byte[][]{data});
				}
			}
			notifyAll();
		}

		public byte[] getBody() {
			return body;
		}

		public static MessageV3 abort() {
			return new MessageV3(new byte[]{(byte)BUFCMD_ABORT});
		}

		public static MessageV3 req(byte tId) {
			return new MessageV3(new byte[]{(byte)BUFCMD_REQ, (byte)tId});
		}

		public static MessageV3 ack(byte tId) {
			byte[] body = new byte[2];
			body[0] = (byte)BUFCMD_ACK;
			body[1] = (byte)tId;
			return new MessageV3(body);
		}

		public static MessageV3 add(int password, Message message) {
			byte[] atolPassword = AtolV2Transport.longToBCD(password, 2);
			// Layout: ADD, flags, TID, two password bytes from longToBCD, command, then the
			// command data, 6 + data length bytes in total.
			byte[] body = new byte[5 + message.getData().length + 1];
			body[0] = (byte)BUFCMD_ADD;
			body[1] = (byte)FLAG_NEED_RESULT;
			body[2] = getNextTId();
			body[3] = atolPassword[0];
			body[4] = atolPassword[1];
			body[5] = (byte)message.getCommand();
			System.arraycopy(message.getData(), 0, body, 6, message.getData().length);
			MessageV3 m = new MessageV3(body);
			m.tid = body[2];
			return m;
		}

		private MessageV3(byte[] body) {
			this.body = body;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public synchronized boolean isDone() {
			return done || messageResult != null || exceptionResult != null;
		}

		/**
		 * Example without an ack: timeSent 1000 and now 1300 gives a 200 ms wait; at now 1600 w is
		 * -100, so the message fails at once.
		 */
		private void waitResult(long t) throws InterruptedException {
			if (trAckReceived) {
				wait(t);
			} else {
				long w = timeSent - System.currentTimeMillis() + 500;
				if (w > 0)
					wait(w);
				else
					exceptionResult = new IOException("Transport reply timed out");
			}
		}

		@Override
		public synchronized Message get() throws InterruptedException, ExecutionException {
			// With no acknowledgement this loop still ends, because waitResult sets
			// exceptionResult once the 500 ms deadline passes.
			while (!isDone()) {
				waitResult(0);
			}
			if (exceptionResult != null)
				throw new ExecutionException(exceptionResult);
			if (messageResult != null)
				return messageResult;
			return null;
		}

		@Override
		public synchronized Message get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			long t = System.currentTimeMillis();
			while (!isDone()) {
				// Remaining time is measured from entry. Example: a 45000 ms timeout entered at
				// 10000 and checked at 30000 leaves 25000 ms.
				long w = t - System.currentTimeMillis() + unit.toMillis(timeout);
				if (w <= 0)
					throw new TimeoutException();
				else
					waitResult(w);
			}
			// The Future is done here, so get() skips waiting and only reports the error or the
			// result.
			return get();
		}

		public byte getTid() {
			return tid;
		}
	}
}
