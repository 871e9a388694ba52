/*
 * Drives a tea-dispensing controller over TCP with a short binary protocol in which every request
 * starts with the configured device id byte. open parses the host:port setting and starts a
 * ReaderThread. That thread keeps a socket connected and pushes each received chunk onto the
 * shared responses queue. open then pings the controller and starts a PingThread. Every command
 * goes through transact, which clears the queue, writes the bytes and takes the next queued chunk
 * as the reply; command methods other than open and makeTea report failure through lastError
 * instead of throwing.
 */
package net.garvetra.tso.hw.tea.drivers;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlTeaStation;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.tea.TeaStation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDrink implements TeaStation, ConfigurableDevice {
	
	/**
	 * Read timeout in milliseconds for the socket, so a blocked read returns through
	 * SocketTimeoutException at least this often.
	 */
	public static final int SO_TIMEOUT = 100;
	
	/**
	 * Command codes go in the second byte of a request, and several replies echo them there; the
	 * RESP_ codes appear as status bytes in replies.
	 */
	private static final byte
		CMD_PING = (byte) 0xAA,
		CMD_HEATER_TEMP = (byte) 0xB1,
		CMD_ENTER_SERVICE = (byte) 0xCE,
		CMD_LEAVE_SERVICE = (byte) 0xCF,
		CMD_FLUSH = (byte) 0xC3,
		CMD_CALIBRATE_START = (byte) 0xC1,
		CMD_CALIBRATE_SET = (byte) 0xDE,
		CMD_RESET_ORDERS = (byte) 0xEF,
		
		RESP_ERROR = (byte) 0xF0,
		RESP_ACCEPTED = (byte) 0xF1,
		RESP_COMPLETED = (byte) 0xF2,
		RESP_NO_WATER = (byte) 0xF4,
		RESP_CALIBRATE_SET = (byte) 0xDF,
		RESP_RESET_OK = (byte) 0xE0;
	
	/**
	 * Base wait in ms for makeTea's final completion notice, extended by the configured timeout in
	 * seconds; for example, a timeout of 30 gives 60000 + 30000 = 90000 ms.
	 */
	private static final int GLOBAL_TIMEOUT = 60000; 
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	private XmlTeaStation config;
	/**
	 * Accumulates newline-terminated messages; getLastError trims the trailing newline.
	 */
	private String lastError = "";
	
	private InetSocketAddress controllerAddress;
	private ReaderThread readerThread;
	private PingThread pingThread;
	private Socket socket;
	/**
	 * Filled by ReaderThread and drained by transact and makeTea; each element is the bytes of one
	 * socket read, not necessarily one framed message.
	 */
	private LinkedBlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
	/**
	 * Set by ReaderThread on every connect attempt and link loss, and by open after a successful
	 * ping.
	 */
	private State state = State.NO_LINK;
	
	public MultiDrink(XmlTeaStation config) {
		this.config = config;
	}
	

	@Override
	public State getState() {
		return state;
	}

	
	@Override
	public String getModel() {
		return "Multi-Drink";
	}

	
	@Override
	public String getLastError() {
		return lastError.trim();
	}

	
	@Override
	public void open() throws DeviceNotFoundException {
		if (config.getUrl() == null)
			throw new DeviceNotFoundException("Controller address is not set");
		int colon = config.getUrl().indexOf(':');
		if (colon == -1)
			throw new DeviceNotFoundException("Incorrect controller address");
		try {
			controllerAddress = new InetSocketAddress(InetAddress.getByName(config.getUrl().substring(0, colon)),
					Integer.parseInt(config.getUrl().substring(colon + 1)));
		} catch (NumberFormatException | UnknownHostException e) {
			throw new DeviceNotFoundException("Controller address is incorrect", e);
		}
		
		readerThread = new ReaderThread();
		// If the reader dies from an unexpected exception, this waits 5 s and calls open again,
		// which builds a new reader and a new ping thread; an interrupt during the wait abandons
		// the restart.
		readerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logger.error("Unexpected exception in reader thread", e);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					return;
				}
				try {
					open();
				} catch (DeviceNotFoundException e1) {
					logger.error("Error", e1);
				}
			}
		});
		readerThread.start();

		// Waits up to 20 × 100 ms = 2 s for the reader to connect; otherwise transact below throws
		// or gets no reply, and both end in DeviceNotFoundException.
		for (int i = 0; i < 20; i++) {
			try {
				if (socket != null && socket.isConnected())
					break;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DeviceNotFoundException();
			}
		}
		lastError = "";
		try {
			byte[] resp = transact(ping());
			if (resp == null || resp.length != 2)
				throw new DeviceNotFoundException("Controller is not responding");
			// The second ping byte is a status bitmask; any value other than 0xA0 is decoded bit
			// by bit into lastError, but open still goes on to set READY.
			if (resp[1] != (byte) 0xA0) {
				if ((resp[1] & 0x01) != 0)
					lastError += String.format("Communication buffer is full\n");
				if ((resp[1] & 0x02) != 0)
					lastError += String.format("Boiler is not ready\n");
				if ((resp[1] & 0x04) != 0)
					lastError += String.format("No link to hot water pump\n");
				if ((resp[1] & 0x08) != 0) 
					lastError += String.format("No cold water\n");
					
			}
		} catch (IOException e) {
			throw new DeviceNotFoundException("No connection to the controller", e);
		}
		state = State.READY;
		// Interrupting any earlier pinger keeps a repeated open, including one from the reader's
		// exception handler, from leaving two of them running.
		if (pingThread != null)
			pingThread.interrupt();
		pingThread = new PingThread();
		pingThread.start();
	}

	
	@Override
	public void close() {
		if (pingThread != null)
			pingThread.interrupt();
		// The reader's inner read loop never tests the interrupt flag, so closing the socket makes
		// its read throw; it then reaches the 5 s sleep, where the pending interrupt ends it.
		if (readerThread != null && readerThread.isAlive()) {
			readerThread.interrupt();
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
				}
		}
	}
	
	
	/**
	 * Prints the dump format of a sample two-byte request: device 1 with the reset-orders command.
	 */
	public static void main(String... args) {
		System.out.println(SerialDevice.createDumpString(new byte[] {0x01, (byte) 0xef}));
	}
	
	
	private byte[] transact(byte[] msg) throws IOException {
		return transact(msg, 1000);
	}
	
	
	/**
	 * Synchronized, and PingThread locks the same monitor, so no two requests interleave a write
	 * with a wait. Clearing first drops stale chunks, and null means nothing arrived within
	 * timeout ms or the wait was interrupted (flag restored).
	 */
	private synchronized byte[] transact(byte[] msg, int timeout) throws IOException {
		if (socket == null)
			throw new IOException("No connection");
		responses.clear();
		logger.trace("MultiDrink <- {}", SerialDevice.createDumpString(msg));
		socket.getOutputStream().write(msg);
		try {
			return responses.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} 
	}
	
	
	/**
	 * A valid reply is two bytes whose second is the status bitmask read by open, makeTea and
	 * PingThread.
	 */
	private byte[] ping() {
		return new byte[] {
				(byte) config.getDeviceId(),
				CMD_PING
		};
	}
	
	@Override
	public int getHeaterTemperature() {
		byte[] resp;
		lastError = "";
		try {
			// Zero value bytes make this a query; the reply's third byte read unsigned is the
			// temperature, e.g. 0x5A gives 90, and -1 signals failure.
			resp = transact(new byte[] {(byte) config.getDeviceId(), CMD_HEATER_TEMP, 0, 0});
		} catch (IOException e) {
			lastError = "No connection to the controller";
			return -1;
		}
		if (resp == null || resp.length != 3) {
			lastError = "Error querying temperature";
			return -1;
		}
		return resp[2] & 0xFF;
	}

	
	@Override
	public void setHeaterTemperature(int temp) {
		// Clamped to 10..100 and sent low byte first, so the high byte is always 0 (85 gives 0x55,
		// 0x00); the reply is not examined.
		if (temp < 10)
			temp = 10;
		if (temp > 100)
			temp = 100;
		
		lastError = "";
		try {
			transact(new byte[] {(byte) config.getDeviceId(), CMD_HEATER_TEMP, (byte) (temp & 0xFF), (byte) (temp >> 8)});
		} catch (IOException e) {
			lastError = "No connection to the controller";
		}
	}

	
	@Override
	public void enterService(boolean enter) {
		byte[] resp;
		lastError = "";
		// The int holds a sign-extended byte, and the (byte) cast restores it both in the request
		// and in the check that the reply echoes it.
		int cmd = (enter ? CMD_ENTER_SERVICE : CMD_LEAVE_SERVICE);
		try {
			resp = transact(new byte[] {(byte) config.getDeviceId(), (byte) cmd});
			if (resp == null || resp.length != 2 || resp[1] != (byte) cmd)
				lastError = "Error " + (enter ? "entering" : "leaving") + " service mode";
		} catch (IOException e) {
			lastError = "Controller communication error";
		}
	}
	
	@Override
	public void startCalibration(int channel, int gramms){
		byte[] resp;
		// Channel is clamped to 0..10 and grams to 10..20; waits up to 40 s for a three-byte echo
		// whose third byte must be RESP_COMPLETED, and any other status appears in hex, e.g.
		// "Error: F0".
		if (channel < 0)
			channel = 0;
		if (channel > 10)
			channel = 10;
		if (gramms < 10)
			gramms = 10;
		if (gramms > 20)
			gramms = 20;
		lastError = "";
		try {
			resp = transact(new byte[]{(byte)config.getDeviceId(), CMD_CALIBRATE_START, (byte)channel, (byte)gramms}, 40000);
			if (resp == null || resp.length != 3 || resp[1] != CMD_CALIBRATE_START) {
				lastError = "No response or incorrect response from the controller";
				return;
			}
			if (resp[2] != RESP_COMPLETED)
				lastError = String.format("Error: %02X", resp[2] & 0xFF);
		} catch (IOException e) {
			lastError = "Communication error";
		}
	}

	
	@Override
	public void setCalibration(int channel, double gramms) {
		byte[] resp;
		if (channel < 0)
			channel = 0;
		if (channel > 10)
			channel = 10;
		// Grams become truncated tenths clamped to 1..400, i.e. 0.1 to 40.0 g; 12.37 gives 123,
		// sent as 0x7B, 0x00.
		int dGramms = (int) (gramms * 10.0);
		if (dGramms < 1)
			dGramms = 1;
		if (dGramms > 400)
			dGramms = 400;
		
		lastError = "";
		try {
			resp = transact(new byte[] {(byte) config.getDeviceId(), CMD_CALIBRATE_SET, (byte) channel,
					(byte) (dGramms & 0xFF), (byte) (dGramms >> 8), RESP_ERROR});
			if (resp == null || resp.length != 2 || resp[1] != RESP_CALIBRATE_SET)
				lastError = "No response or incorrect response from the controller";
		} catch (IOException e) {
			lastError = "Communication error";
		}
	}

	
	@Override
	public void flush(int channel, int retries) {
		// Retries are clamped to 1..3 and channel to 0..8; waits up to 30 s for a three-byte reply
		// echoing the command.
		if (retries < 1)
			retries = 1;
		if (retries > 3)
			retries = 3;
		if (channel < 0)
			channel = 0;
		if (channel > 8)
			channel = 8;
		
		lastError = "";
		try {
			byte[] resp = transact(new byte[] {(byte) config.getDeviceId(), CMD_FLUSH, (byte) channel, (byte) retries}, 30000);
			if (resp == null || resp.length != 3 || resp[1] != CMD_FLUSH)
				lastError = "No response or incorrect response from the controller";
		} catch (IOException e) {
			lastError = "Communication error";
		}
	}

	/**
	 * Tells PingThread to skip its cycle; makeTea clears it on return and in each of its catch
	 * blocks.
	 */
	AtomicBoolean isCooking = new AtomicBoolean(false);
	@Override
	public void makeTea(List<TeaIngridient> ingridients) throws TeaException {
		isCooking.set(true);
		if (ingridients.isEmpty()) {
			isCooking.set(false);
			throw new TeaException("Empty ingridients list");
		}
		try {
			byte[] resp = transact(new byte[] {(byte) config.getDeviceId(), CMD_RESET_ORDERS});
			if (resp == null || resp.length != 2 || resp[1] != RESP_RESET_OK)
				throw new TeaException("No response on reset orders command");
			// Unless the coffee maker is enabled, pings up to 20 times a second apart while bit
			// 0x02 (boiler not ready) is set and fails at once on bit 0x04 or 0x08; after 20 tries
			// it proceeds anyway, and with the coffee maker enabled the first valid reply ends the
			// wait.
			for (int i = 0; i < 20; i++) {
				resp = transact(ping());
				if (resp == null)
					throw new TeaException("No response on ping");
				if (resp.length != 2)
					throw new TeaException("Incorrect answer on ping"); 
				
				if (!Main.findService(PosConfiguration.class).getCoffeeMaker().isEnabled()) {
					if ((resp[1] & 0x04) != 0)
						throw new TeaException("No link to hot water module");
					if ((resp[1] & 0x08) != 0)
						throw new TeaException("No cold water");
					
					if ((resp[1] & 0x02) == 0)
						break;
					logger.debug("Boiler is heating...");
					Thread.sleep(1000);
				} else {
					break;
				}
			}
			for (int i = 0; i < ingridients.size(); i++) {
				// One 8-byte order per ingredient: id, 1-based order number, 0, the timeout on the
				// first order only, channel and volume low byte first. The last byte is a
				// byte-truncated sum: id 1, order 1, timeout 30, channel 2, volume 300 gives
				// 1+1+0+30+2+44+1 = 79.
				byte[] msg = new byte[] {
					(byte) config.getDeviceId(),
					(byte) (i + 1),
					(byte) 0x0,
					i == 0 ? (byte) config.getTimeout() : (byte) 0x0,
					(byte) ingridients.get(i).getChannel(),
					(byte) (ingridients.get(i).getVolume() & 0xFF),
					(byte) (ingridients.get(i).getVolume() >> 8),
					0 /* checksum goes here */
				};
				for (int j = 0; j < msg.length - 1; j++)
					msg[msg.length - 1] += msg[j];
				// Each order needs a four-byte acknowledgement with RESP_ACCEPTED in its fourth
				// byte within 200 ms.
				resp = transact(msg, 200);
				if (resp == null || resp.length != 4)
					throw new TeaException("No controller response or incorrect response");
				if (resp[3] != RESP_ACCEPTED)
					throw new TeaException("Couldn't place order #"+ (i + 1) + ", error " + String.format("%02X", resp[3] & 0xFF));
			}
			// Reads the queue directly for completion notices: chunks that are not four bytes are
			// skipped, and a status other than COMPLETED aborts. Only the notice whose second byte
			// equals the ingredient count, the last order number, ends in success.
			long start = System.currentTimeMillis();
			do {
				byte[] msg = responses.poll(200, TimeUnit.MILLISECONDS);
				if (msg == null || msg.length != 4)
					continue;
				if (msg[3] != RESP_COMPLETED)
					throw new TeaException("Error while making drink, error " + String.format("%02X", msg[3] & 0xFF));
				if (msg[1] == (byte) ingridients.size()) {
					isCooking.set(false);
					return;
				}
			} while (System.currentTimeMillis() - start <= GLOBAL_TIMEOUT + config.getTimeout() * 1000);
			throw new TeaException("Timed out while waiting for preparation response");
		} catch (IOException e) {
			isCooking.set(false);
			lastError = "Communication error";
			throw new TeaException("Communication error", e);
		} catch (TeaException e) {
			isCooking.set(false);
			lastError = e.getMessage();
			throw e;
		}  catch (InterruptedException e) {
			isCooking.set(false);
			Thread.currentThread().interrupt();
			throw new TeaException("Interrupted");
		}
	}

	
	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new MultiDrinkConfigPanel(config);
	}

	
	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}
	 
	
	/**
	 * Reconnects in an outer loop, every 5 s on failure, and reads up to 256 bytes at a time in an
	 * inner loop. A timed-out read counts as zero bytes and loops; end of stream reconnects at
	 * once, and an I/O error marks NO_LINK and reconnects after 5 s.
	 */
	private class ReaderThread extends Thread {
		
		@Override
		public void run()  {
			try {
				byte[] readBuffer = new byte[256];
				while (!isInterrupted()) {
					state = TeaStation.State.NO_LINK;
					logger.info("Connecting to {}...", config.getUrl());
					if (socket != null && !socket.isClosed())
						try {
							socket.close();
						} catch (IOException e) {
							// do nothing
						}
					// A new Socket is made for each attempt because a closed or failed one cannot
					// reconnect, and transact picks up the new field.
					socket = new Socket();
					try {
						socket.connect(controllerAddress);
					} catch (IOException e) {
						logger.warn("Error connecting to the controller", e);
						Thread.sleep(5000); 
						continue;
					}
					
					logger.info("Connected to the MultiDrink controller");
					state = TeaStation.State.READY;
					try {
						socket.setSoTimeout(SO_TIMEOUT);
						while (true) { 
							int nRead = 0;
							try {
								nRead = socket.getInputStream().read(readBuffer);
							} catch (SocketTimeoutException e) {
							} 
							if (nRead == -1) {
								logger.info("Disconnected from controller");
								break;
							}
							if (nRead > 0) {
								// Copied because the next read reuses readBuffer.
								byte[] resp = Arrays.copyOfRange(readBuffer, 0, nRead);
								logger.trace("MultiDrink -> {}", SerialDevice.createDumpString(resp));
								responses.add(resp);
							}
						}
					} catch (IOException e) {
						state = TeaStation.State.NO_LINK;
						logger.warn("I/O error in connection with the controller", e);
						Thread.sleep(5000);
					}
				}
			} catch (InterruptedException e) {
			} finally {
				if (socket != null && !socket.isClosed())
					try {
						socket.close();
					} catch (IOException e) {
						// do nothing
					}
			}
		}
	}
	
	/**
	 * Splits the stored host:port into two fields and shows the device id in hex; saveChanges
	 * validates the fields and writes them into the config object it is passed.
	 */
	private class MultiDrinkConfigPanel extends DeviceConfigPanel {
		private JTextField tfAddress, tfPort, tfDeviceNumber;
		
		private MultiDrinkConfigPanel(XmlTeaStation config) {
			super(new MigLayout("fillx"));
			
			// address/port panel
			JPanel panelAddress = new JPanel(new MigLayout());
			panelAddress.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
					Configurator.getString("captions.coffee.tele_address")));
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_address")));
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_port")), "wrap");
			tfAddress = new JTextField(10);
			panelAddress.add(tfAddress, "grow");
			tfPort = new JTextField(4);
			panelAddress.add(tfPort);
			
			// device number panel
			JPanel panelDevices = new JPanel(new MigLayout());
			
			panelDevices.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.tea.devices")));
			tfDeviceNumber = new JTextField(3);
			panelDevices.add(tfDeviceNumber);
			
			if (config != null) {
				if (config.getUrl() != null) {
					int colon = config.getUrl().indexOf(':');
					if (colon != -1) {
						tfAddress.setText(config.getUrl().substring(0, colon));
						tfPort.setText(config.getUrl().substring(colon + 1));
					}
				}
				// A stored id of 26 shows as 1A; an id of zero or below leaves the field empty.
				if (config.getDeviceId() > 0)
					tfDeviceNumber.setText(String.format("%02X", config.getDeviceId()));
			}
			
			add(panelAddress, "grow");
			add(panelDevices, "grow, wrap");
		}
		
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			try {
				// NumberFormatException is an IllegalArgumentException, so the catch covers a
				// non-numeric port.
				Integer.parseInt(tfPort.getText());
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port"));
			}
			try {
				// Any resolvable host name passes, not only an IPv4 literal; both fields are
				// trimmed before they are stored.
				Inet4Address.getByName(tfAddress.getText());
			} catch (UnknownHostException e) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_address"));
			}
			((XmlTeaStation) config).setUrl(tfAddress.getText().trim() + ":" + tfPort.getText().trim());
			
			int devNumber;
			try {
				// Read as hex and kept within one id byte: "FF" gives 255, while "100" gives 256
				// and "0" gives 0, and both are rejected.
				devNumber = Integer.parseInt(tfDeviceNumber.getText(), 16);
				if (devNumber <= 0 || devNumber > 255)
					throw new IllegalArgumentException();
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_tea_device_address"));
			}
			
			((XmlTeaStation) config).setDeviceId(devNumber);			
		}
		
		@Override
		public void applyDetectedSettings(Object config) {
			
		}
		
	}
	
	/**
	 * Pings every 10 minutes unless a drink is in progress, until open or close interrupts it. Any
	 * other exception, including a missing or malformed reply, is logged and ends this thread.
	 */
	private class PingThread extends Thread {
		/**
		 * 1000 × 60 × 10 = 600000 ms between pings.
		 */
		private long sleepTime = 1000*60*10;// 10m
		
		@Override
		public void run() {
			try {
				byte[] resp = null;
				while (!isInterrupted()) {
					Thread.sleep(sleepTime);
					// Holding the monitor transact uses keeps this ping from landing between
					// another caller's write and its wait; while cooking, continue goes straight
					// back to sleep.
					synchronized (MultiDrink.this) {
						if (isCooking.get()) 
							continue;
						resp = transact(ping());
					}
					if (resp == null) 
						throw new TeaException("No response on ping");
					if (resp.length != 2)
						throw new TeaException("Incorrect answer on ping"); 
					if (!Main.findService(PosConfiguration.class).getCoffeeMaker().isEnabled()) {
						if ((resp[1] & 0x04) != 0)
							throw new TeaException("No link to hot water module");
						if ((resp[1] & 0x08) != 0)
							throw new TeaException("No cold water");
						
						// A set boiler bit is only logged and waited on for a second; the loop
						// then returns to its long sleep.
						if ((resp[1] & 0x02) != 0){
							logger.debug("Boiler is heating...");
							Thread.sleep(1000);
						}
					}
					
				}
			} catch (InterruptedException e) {
			} catch (Exception e){
				Main.logger.error("Error during ping {}",e.getLocalizedMessage());
			}
		}
	}
}
