/*
 * Exchanges key=value messages with a payment terminal over a serial port, each frame prefixed by
 * a 2-byte big-endian length that counts those two bytes too. One background thread owns the port:
 * on each pass it writes everything waiting in the outbound queue that sendMessage fills, then
 * tries to read one frame, parses it into a Message and hands it to the receiver callback on that
 * same thread. startReader creates the thread and clears the queue; stopReader signals it and
 * waits up to two seconds. The thread closes the port whenever it exits, whether stopped or after
 * an I/O error.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.garvetra.tso.Main;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.utils.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyPOSTransport {
	
	/**
	 * Insertion order is kept, so encode writes PROTOCOL, VERSION and METHOD first, followed by
	 * the other keys in the order they were set.
	 */
	public static class Message extends LinkedHashMap<String, Object> {
		

		public Message(String method) {
			put("PROTOCOL", "IPP");
			put("VERSION", "202");
			put("METHOD", method);
		}
		
		public String getMethod() {
			return (String)get("METHOD");
		}
		
		protected Message() {
		}
		
		/**
		 * A missing key gives null, and so does non-numeric text, because NumberFormatException is
		 * an IllegalArgumentException; a value that is not a String throws ClassCastException
		 * instead.
		 */
		public Integer getInt(String key) {
			String s = (String)get(key);
			if (s == null)
				return null;
			try {
				return Integer.parseInt(s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		
		public int getInt(String key, int def) {
			String s = (String)get(key);
			if (s == null)
				return def;
			try {
				return Integer.parseInt(s);
			} catch (IllegalArgumentException e) {
				return def;
			}
		}

		public String getProperty(String key) {
			return (String)get(key);
		}
		
		public List<byte[]> getBinaryArray(String key) {
			return (List<byte[]>)get(key);
		}

		/**
		 * Writes each entry as key=value followed by CR LF, with Strings in the platform charset;
		 * any other value type, such as a List, is written with an empty value.
		 */
		public byte[] encode() {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			
			try {
				for(Map.Entry<String, Object> e : entrySet()) {
					result.write(e.getKey().getBytes());
					result.write('=');
					if (e.getValue() instanceof String) {
						result.write(((String)e.getValue()).getBytes());
					} else if (e.getValue() instanceof byte[]) {
						result.write((byte[])e.getValue());
					}
					result.write('\r'); result.write('\n');
				}
			} catch(IOException e) {
			}
			return result.toByteArray();
		}
	
		/**
		 * Reads key=value entries until no '=' remains. The key decides how the value is read:
		 * chains as fixed 20-byte items, DATA and CERT behind a 2-byte length, FINGERPRINT as 20
		 * raw bytes, and anything else as text up to CR. Input cut short can throw
		 * ArrayIndexOutOfBoundsException, which the reader thread catches.
		 */
		public static Message parse(byte[] data) {
			Message m = new Message();
			int i = 0;
			while(i < data.length) {
				int n = find(data, i, '=');
				if (n == -1) break;
				String key = new String(data, i, n - i);
				i = n + 1;
				if (key.equals("CHAIN") || key.equals("PRIMARY_CHAIN") || key.equals("SECONDARY_CHAIN")) {
					List<byte[]> chain = new ArrayList<>();
					// Each item is 20 bytes plus one separator, so two items take 42 bytes before
					// the CR, and i += 2 then skips the CR LF.
					while (data[i] != '\r') {
						chain.add(Arrays.copyOfRange(data, i, i + 20));
						i += 21; // 20 bin bytes + ';'
					}
					i += 2;
					m.put(key, chain);
				} else if (key.equals("DATA") || key.equals("CERT")) {
					// A big-endian length of two bytes; the stored array runs from i+2 up to
					// i+len, and i then advances by len+2.
					int len = ((data[i] & 0xff) << 8) | (data[i+1] & 0xff);
					byte[] bin = Arrays.copyOfRange(data, i+2, i + len);
					m.put(key, bin);
					i += len + 2;
				} else if (key.equals("FINGERPRINT")) {
					m.put(key, Arrays.copyOfRange(data, i, i + 20));
					// Skips the 20 fingerprint bytes plus two terminator bytes.
					i += 22;
				} else {
					n = find(data, i, '\r');
					if (n == -1) break;
					String value = new String(data, i, n - i);
					m.put(key, value);
					// Skips the CR and the byte after it, which is taken to be LF.
					i = n + 2;
				}
			}
			return m;
		}

		private static int find(byte[] data, int from, int what) {
			for(int i = from ; i < data.length ; ++i)
				if (data[i] == (byte)what) return i;
			return -1;
		}

		public void setSID(String sid) {
			put("SID", sid);
		}

		public void setProperty(String key, String value) {
			put(key, value);
		}
		
		public void setProperty(String key, int value) {
			put(key, Integer.toString(value));
		}
		
		/**
		 * Binary values print as hex and chains as hex items each followed by ';', so dumps stay
		 * readable.
		 */
		public String toString() {
			StringBuilder result = new StringBuilder();
			for(Map.Entry<String, Object> e : entrySet()) {
				result.append(e.getKey()).append('=');
				if (e.getValue() instanceof byte[]) {
					result.append(HexUtils.toHex((byte[])e.getValue()));
				} else if (e.getValue() instanceof List) {
					for(byte[] b : (List<byte[]>)e.getValue())
						result.append(HexUtils.toHex(b)).append(';');
				} else 
					result.append((String)e.getValue());
				result.append('\n');
			}
			return result.toString();
		}

		public void setProperty(String key, byte[] data) {
			put(key, data);
		}

		public byte[] getBinary(String key) {
			return (byte[])get(key);
		}
	}
	
	public interface MessageReceiver {
		void messageReceived(Message message);
	}
	
	private SerialPort port;
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private ReceiverThread receiverThread;
	private BlockingQueue<Message> sendQueue = new LinkedBlockingQueue<>();
	/**
	 * Static, so the switch controls extra binary dumps for every transport at once.
	 */
	public static boolean verboseTrace = false;
	
	private class ReceiverThread extends Thread {

		private MessageReceiver receiver;
		private volatile boolean stopping;


		private ReceiverThread(MessageReceiver receiver) {
			setName("myPOS transport");
			// Messages queued before the reader starts are dropped here.
			sendQueue.clear();
			this.receiver = receiver;
		}
		
		public void run() {
			logger.debug("Receiver thread started");
			
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ByteArrayOutputStream trace = new ByteArrayOutputStream();
			try {
				InputStream inputStream = port.getInputStream();
				OutputStream outputStream = port.getOutputStream();
				
				try {
					// A 10 ms receive timeout lets read return -1 on an idle line, so the loop
					// alternates between sending and receiving rather than blocking in read.
					port.enableReceiveTimeout(10);
				} catch (UnsupportedCommOperationException e) {
					throw new IOException(e);
				}
				outer:
				while (!isInterrupted() && !stopping) {
					Message message;
					// Each poll waits up to 10 ms, so an idle pass costs about that long before
					// the read is attempted.
					while ((message = sendQueue.poll(10, TimeUnit.MILLISECONDS)) != null) {
						byte[] bData = message.encode();
						// The prefix counts itself: a 30-byte body gives 32, sent as 0x00 0x20.
						int len = bData.length + 2;
						logger.trace("myPOS <- (0x{} bytes):\n{}", String.format("%04X", len), new String(bData));
						if(verboseTrace)
							logger.trace("myPOS <- (BIN) {}", SerialDevice.createDumpString(len >> 8, len & 0xff, bData));
						outputStream.write(len >> 8);
						outputStream.write(len & 0xff);
						outputStream.write(bData);
					}

					message = null;
					try {
						trace.reset();
						buf.reset();
						logger.trace("myPOS -> waiting...");
						int len = 0;
						// A -1 before the length is complete simply restarts the pass, which lets
						// queued messages be sent before the next read.
						int b = inputStream.read();
						if (b == -1) continue;
						trace.write(b);
						len = (b & 0xff);
						b = inputStream.read();
						if (b == -1) continue;
						trace.write(b);
						len = (len << 8) | (b & 0xff);
						// The body is the length minus the two prefix bytes already read.
						for (int i = 0; i < len - 2; ++i) {
							b = inputStream.read();
							// A timeout mid-body abandons the partial frame; since message is
							// still null, the finally block logs it as junk.
							if (b == -1) continue outer;
							buf.write(b);
							trace.write(b);
						}
						byte[] bData = buf.toByteArray();
						if(verboseTrace)
							logger.trace("myPOS -> (BIN) {}", SerialDevice.createDumpString(bData));
						try {
							// The callback runs inside this try, so an exception it throws is
							// logged as the same parse warning.
							message = Message.parse(bData);
							logger.trace("myPOS -> (0x{} bytes)\n{}", String.format("%04X", bData.length), message);
							if (receiver != null)
								receiver.messageReceived(message);
						} catch (Exception e) {
							logger.warn("Error parsing response from PIN pad. Original message: {}", new String(bData));
							if(!verboseTrace)
								logger.trace("Binary data: {}", SerialDevice.createDumpString(bData));
							continue;
						}
					} catch(RuntimeException e) {
						logger.warn("Can't parse message from pin pad", e);
					} finally {
						if (trace.size() > 0) {
							if(message == null)
								logger.trace("myPOS -> (JUNK) {}", SerialDevice.createDumpString(trace.toByteArray()));
							else if (verboseTrace)
								logger.trace("myPOS -> (BIN) {}", SerialDevice.createDumpString(trace.toByteArray()));
						}
					}
				}
			} catch (IOException e) {
				logger.warn("I/O error in reader thread", e);
			} catch(InterruptedException e) {
            } finally {
            	logger.debug("Closing port...");
                // The port is closed on every exit path, so this transport cannot read or write
                // again after the thread stops.
                port.close();
                logger.debug("Receiver thread stopped");
            }

		}
		
	}

	public MyPOSTransport(SerialPort port) throws IOException {
		this.port = port;
	}

	public void startReader(MessageReceiver receiver) {
		receiverThread = new ReceiverThread(receiver);
		receiverThread.start();
	}


	/**
	 * Sets the stop flag and interrupts the thread to end a blocked poll, then waits up to 2000
	 * ms; returns true only if no thread exists or it has ended, and restores the caller's
	 * interrupt status if the wait is interrupted.
	 */
	public boolean stopReader() {
		Main.logger.debug("Transport stopReader");
		if(receiverThread != null && receiverThread.isAlive()) {
			receiverThread.stopping = true;
			receiverThread.interrupt();
			try {
				receiverThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return receiverThread == null || !receiverThread.isAlive();
		
	}
	
	/**
	 * The queue is unbounded, so this never blocks; the reader thread writes the message on its
	 * next pass, and nothing is written until a reader is started.
	 */
	public void sendMessage(Message message) {
		sendQueue.add(message);
	}
}
