/*
 * Drives a card payment terminal over a serial port by exchanging ArcusTransport messages, for
 * device detection, sales, refunds and settlement. Each operation stops any running transport,
 * opens the port, starts a transport reader that calls messageReceived, and sends a StartMessage.
 * It then polls the shared responses queue and answers each terminal command with OK, ERROR or a
 * tunnel reply until ENDTR arrives. Sales and refunds run on a BaseSessionThread that reports to
 * the listener from the STORERC result code, while the caller waits about 2 s for the first reply;
 * settlement runs on the caller's thread. Tunnel commands let the terminal open TCP sockets
 * through this host, tracked in the tunnels list across operations.
 */
package net.garvetra.tso.hw.acquiring.drivers;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.PosTerminal;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.acquiring.drivers.impl.ArcusTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArcusIngenico extends SerialDevice implements PosTerminal, ArcusTransport.MessageReceiver {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Decodes the binary parameters of PRINT and TRACE messages.
	 */
	private static final Charset CP1251 = Charset.forName("cp1251");

	private XmlAcquiring settings;

	/**
	 * Filled by messageReceived on the transport's reader thread and consumed by whichever of
	 * detection, a session or settlement is running. detectDevice and each session clear it.
	 */
	private BlockingQueue<ArcusTransport.Message> responses = new LinkedBlockingDeque<>();

	/**
	 * Replaced by every operation and set back to null when that operation stops it; null means no
	 * reader is running.
	 */
	private ArcusTransport transport;

	/**
	 * A tunnel's handle is its index plus one. Closed entries are set to null rather than removed,
	 * so the handles of later entries stay valid.
	 */
	private List<Tunnel> tunnels = new ArrayList<>();

	/**
	 * One TCP socket opened on the terminal's behalf. readTimeout, in milliseconds, is used both
	 * as the connect timeout and as the read timeout, and stays at 45000 until an IOCTL changes
	 * it.
	 */
	private static class Tunnel {

		private Socket socket;
		private int readTimeout = 45000;

		public Tunnel() {
			// Created unconnected; it is connected only by a CONNECT command.
			socket = new Socket();
		}

	}


	public ArcusIngenico(XmlAcquiring settings) {
		// A null settings object passes null serial settings to SerialDevice and is stored as
		// null.
		super(settings != null ? settings.getSerialSettings() : null);
		this.settings = settings;
	}

	@Override
	public boolean canCancelSession() {
		return false;
	}

	@Override
	protected int[] getCommonBaudRates() {
		// These getCommon* overrides each offer a single candidate: 115200 baud, 8 data bits, no
		// parity, one stop bit, no flow control.
		return new int[] {
			115200,
		};
	}


	@Override
	protected int[] getCommonDataBits() {
		return new int[] {8};
	}


	@Override
	protected XmlSerialSettings.Parity[] getCommonParities() {
		return new XmlSerialSettings.Parity[] {XmlSerialSettings.Parity.none};
	}


	@Override
	protected XmlSerialSettings.StopBits[] getCommonStopBits() {
	return new XmlSerialSettings.StopBits[] {XmlSerialSettings.StopBits.one};
	}


	@Override
	protected XmlSerialSettings.FlowControl getCommonFlowControl() {
		return XmlSerialSettings.FlowControl.none;
	}


	/**
	 * Starts a transport on the given port and sends StartMessage(0, 0, null, null). PING is
	 * answered with OK, SETTAGS with ERROR, and any other command is ignored. ENDTR answered with
	 * OK means a device is present. The finally block stops the reader on every path, so detection
	 * never leaves a transport running.
	 */
	@Override
	public boolean detectDevice(SerialPort port) {

		if (this.transport != null) {
			this.transport.stopReader();
			this.transport = null;
		}

		try {
			this.transport = new ArcusTransport();
			this.transport.startReader(port, this);

			// Cleared after the reader has started but before the start message goes out, so stale
			// messages from an earlier run are dropped while replies to this probe are kept.
			responses.clear();

			transport.sendMessage(new ArcusTransport.StartMessage(0, 0, null, null));

			while (true) {
				// The 1 s limit restarts with each message, so a terminal that keeps sending PING
				// keeps detection going; one silent second returns false.
				ArcusTransport.Message response = responses.poll(1, TimeUnit.SECONDS);

				if (response == null) {
					return false;
				}

				if (response.getCommand().equals("ENDTR")) {
					transport.sendMessage(ArcusTransport.Message.OK);
					// The 500 ms pause falls between the OK and the finally block that stops the
					// reader.
					Thread.sleep(500);
					return true;
				} else if (response.getCommand().equals("PING")) {
					transport.sendMessage(ArcusTransport.Message.OK);
				} else if (response.getCommand().equals("SETTAGS")) {
					transport.sendMessage(ArcusTransport.Message.ERROR);
				}
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			if (this.transport != null) {
				this.transport.stopReader();
				this.transport = null;
			}
		}
	}

	@Override
	public String getModelName() {
		return "Arcus Ingenico";
	}

	
	/**
	 * The port is closed and reopened with openPort(detected), a new transport is started, then a
	 * SaleSessionThread is started. The method returns once that thread records its first reply;
	 * later replies go only to the listener.
	 */
	@Override
	public synchronized void startSaleSession(AcquringListener listener, BigDecimal amount,
			Currency currency, String invoiceId) throws AcquiringException {

		logger.info("Starting acquiring session {} {}...", amount, currency.getCurrencyCode());
		
		if (this.transport != null) {
			this.transport.stopReader();
			this.transport = null;
		}
		
		if (this.port != null) {
			try {
				// Close failures are ignored so that the reopen below still runs.
				this.port.close();
			} catch (Exception e) {
			}
		}
		
		try {
			port = openPort(detected);
		} catch (PortInUseException | UnsupportedCommOperationException | NoSuchPortException e) {
			throw new AcquiringException("Can't open port", e);
		}

		// The reader has to exist before the session thread starts, because run() clears the queue
		// and sends through this transport.
		this.transport = new ArcusTransport();
		this.transport.startReader(port, this);

		// A still-running earlier session is interrupted and given up to 2 s to finish; if it is
		// still alive after that, the new session is refused.
		if (sessionThread != null && sessionThread.isAlive()) {
			logger.warn("Previous session is still alive! cancelling...");
			sessionThread.interrupt();
			try {
				sessionThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AcquiringException("Interrupted");
			}
			if (sessionThread.isAlive()) {
				throw new AcquiringException("Previous acquiring session is not responding");
			}
		}
		
		sessionThread = new SaleSessionThread(listener, amount, currency, invoiceId);
		sessionThread.start();

		// wait
		for (int i = 0; i < 20; i++) {
			// initiationResult is set by the session thread on the first message of any kind. For
			// example, a reply after 300 ms ends this loop on its fourth check.
			if (sessionThread.initiationResult == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			} else break;
		}

		// Null means no reply arrived within the roughly 2 s of polling above (20 × 100 ms). An
		// interrupt also ends that wait early. The session is then interrupted, so it cannot go
		// on to a payment the caller has given up on.
		if (sessionThread.initiationResult == null) {
			sessionThread.interrupt();
			throw new AcquiringException("Can't start payment session, pinpad timed out");
		}

		if (sessionThread.initiationResult instanceof AcquiringException) {
			throw (AcquiringException) sessionThread.initiationResult;
		}
		
		logger.info("Acquiring session started");
	}

	/**
	 * Interrupts the session thread, which then reports nothing to the listener and closes its
	 * tunnel sockets. The transport and port stay open.
	 */
	@Override
	public void stopSession() {
		logger.info("Stopping acquiring session...");
		if (sessionThread != null && sessionThread.isAlive()) {
			sessionThread.interrupt();
			try {
				sessionThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}


	@Override
	public void startRefundSession(AcquringListener listener, String rrn, String invoiceId,
			Currency currency, BigDecimal amount, BigDecimal originalAmount) throws AcquiringException {
		logger.info("Starting refund session {} {} RRN {}...", new Object[] {amount, currency.getCurrencyCode(), rrn});
		
		if (this.transport != null) {
			this.transport.stopReader();
			this.transport = null;
		}
		
		if (this.port != null) {
			try {
				this.port.close();
			} catch (Exception e) {
			}
		}
		
		try {
			port = openPort(detected);
		} catch (PortInUseException | UnsupportedCommOperationException | NoSuchPortException e) {
			throw new AcquiringException("Can't open port", e);
		}

		this.transport = new ArcusTransport();
		this.transport.startReader(port, this);

		if (sessionThread != null && sessionThread.isAlive()) {
			logger.warn("Previous session is still alive! cancelling...");
			sessionThread.interrupt();
			try {
				sessionThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AcquiringException("Interrupted");
			}
			if (sessionThread.isAlive()) {
				throw new AcquiringException("Previous acquiring session is not responding");
			}
		}
		
		sessionThread = new RefundSessionThread(listener, rrn, amount, currency, invoiceId);
		sessionThread.start();

		// wait
		for (int i = 0; i < 20; i++) {
			if (sessionThread.initiationResult == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			} else break;
		}

		if (sessionThread.initiationResult == null) {
			sessionThread.interrupt();
			throw new AcquiringException("Can't start payment session, pinpad timed out");
		}

		if (sessionThread.initiationResult instanceof AcquiringException) {
			throw (AcquiringException) sessionThread.initiationResult;
		}
		
		logger.info("Acquiring session started");
	}


	@Override
	public void startAutoreversalSession(AcquringListener listener,
			Currency currency, String invoiceId) throws AcquiringException {
		// This operation and the two that follow throw at once without touching the port or
		// transport.
		throw new AcquiringException("Not implemented yet");
	}


	@Override
	public void startPreAuthConfirmSession(AcquringListener listener,
			String rrn, String preAuthCode, String invoiceId, Currency currency,
			BigDecimal amount) throws AcquiringException {
		throw new AcquiringException("Not implemented yet");
	}


	@Override
	public void startPreAuthSession(AcquringListener listener,
			BigDecimal amount, Currency currency, String invoiceId)
			throws AcquiringException {
		throw new AcquiringException("Not implemented yet");
	}


	@Override
	public void close() {
		if (this.transport != null) {
			this.transport.stopReader();
			this.transport = null;
		}
		
		super.close();
	}
	
	/**
	 * The most recent sale or refund thread; the start methods and stopSession use it to find and
	 * interrupt a running session.
	 */
	private BaseSessionThread sessionThread;

	@Override
	public void messageReceived(ArcusTransport.Message message) {
		responses.add(message);
	}

	/**
	 * Holds the command loop shared by sales and refunds; subclasses supply only the first message
	 * sent to the terminal.
	 */
	private abstract class BaseSessionThread extends Thread {

		/**
		 * Volatile because the starting thread polls it while this thread writes it; it stays null
		 * until the terminal sends anything.
		 */
		private volatile Object initiationResult;

		private AcquringListener listener;
		private String invoiceId;
		/**
		 * Taken from the most recent STORERC; if it is still null at ENDTR, the listener gets
		 * processingError.
		 */
		private String resultCode;

		public BaseSessionThread(AcquringListener listener, String invoiceId) {
			this.listener = listener;
			this.invoiceId = invoiceId;
			setName("Arcus acquiring");
			// Logs anything thrown out of run(), for example by a listener callback, instead of
			// losing it silently.
			setUncaughtExceptionHandler((t, ex) -> {
				logger.warn("Unexpected exception in acquiring thread", ex);
			});
		}

		protected abstract ArcusTransport.Message getInitialMessage();

		@Override
		public void run() {
			logger.trace("Arcus session was started");

			StringBuilder slip = new StringBuilder();

			Map<SlipField, String> slipFields = new HashMap<>();

			// Cleared before the start message is sent, so only messages from this session are
			// handled.
			responses.clear();
			transport.sendMessage(getInitialMessage());

			try {
				while (true) {
					// There is no overall deadline: the loop ends only on ENDTR, or when an
					// interrupt makes poll throw.
					ArcusTransport.Message message = responses.poll(100, TimeUnit.MILLISECONDS);
					if (message == null) {
						continue;
					}

					// Overwritten on every message; only the first matters to the waiting start
					// method.
					initiationResult = message;

					try {
						if (message.getCommand().contentEquals("ENDTR")) {
							transport.sendMessage(ArcusTransport.Message.OK);
							Thread.sleep(500);
							break;
						} else if (message.getCommand().contentEquals("STATUS")) {
							transport.sendMessage(ArcusTransport.Message.OK);
							listener.displayMessageString(message.getStrParam(0));
						} else if (message.getCommand().equals("PING")) {
							transport.sendMessage(ArcusTransport.Message.OK);
						} else if (message.getCommand().equals("STORERC")) {
							// Trimmed before parsing, so " 00 " becomes "00", which the digit
							// check accepts and which parses to 0.
							resultCode = message.getStrParam(0).trim();
							transport.sendMessage(ArcusTransport.Message.OK);
						} else if (message.getCommand().equals("TRACE")) {
							logger.trace("Arcus TRACE: {}", new String(message.getBinaryParam(0), CP1251));
							transport.sendMessage(ArcusTransport.Message.OK);
						} else if (message.getCommand().equals("STARTPRINT")) {
							transport.sendMessage(ArcusTransport.Message.OK);
						} else if (message.getCommand().equals("ENDPRINT")) {
							transport.sendMessage(ArcusTransport.Message.OK);
						} else if (message.getCommand().equals("PRINT")) {
							// Each PRINT line is decoded as cp1251 and followed by a newline; the
							// accumulated slip is passed to the listener only on acceptance.
							slip.append(new String(message.getBinaryParam(0), CP1251)).append("\n");
							transport.sendMessage(ArcusTransport.Message.OK);
						} else if (message.getCommand().equals("WARNING")) {
							logger.warn("Arcus WARN: {}", message.getStrParam(0));
							transport.sendMessage(ArcusTransport.Message.OK);
						} else if (isTunnelMessage(message)) {
							// The tunnel handler's reply is sent in place of a plain OK.
							transport.sendMessage(processTunnel(message));
						} else if (message.getCommand().contentEquals("SETTAGS")) {
							// Tag 3 is stored as the slip's RRN, decoded with the platform default
							// charset; if the tag is absent, RRN is left out of the map.
							byte[] rrnBytes = message.getTag(3);
							if (rrnBytes != null) {
								slipFields.put(SlipField.RRN, new String(rrnBytes));
							}
							transport.sendMessage(ArcusTransport.Message.OK);
						} else {
							transport.sendMessage(ArcusTransport.Message.ERROR);
						}
					} catch (InterruptedException e) {
						throw e;
					} catch (Exception e) {
						logger.error("Error processing pinpad reply", e);
						transport.sendMessage(ArcusTransport.Message.ERROR);
					}
				}

				// For example, "0" or "000" is accepted, "05" parses to 5 and is declined, and
				// "A1" fails the digit check and is declined. A digit string too long for an int
				// makes parseInt throw past this method to the uncaught exception handler, so the
				// listener gets no call.
				if (resultCode == null) {
					listener.processingError();
				} else if (resultCode.matches("\\d+") && Integer.parseInt(resultCode) == 0) {
					listener.transactionAccepted(slipFields, invoiceId, slip.toString());
				} else {
					listener.transactionDeclined(new HashMap<>());
				}
			} catch (InterruptedException e) {
				// session was cancelled, no result is reported
			} finally {
				// Runs on ENDTR and on interrupt alike, closing every tunnel socket that is still
				// listed; the null entries and closed sockets stay in the list.
				for (Tunnel t: tunnels) {
					if (t != null) {
						try {
							t.socket.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}

	}

	private class SaleSessionThread extends BaseSessionThread {

		private BigDecimal amount;
		private Currency currency;

		public SaleSessionThread(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) {
			super(listener, invoiceId);
			this.amount = amount;
			this.currency = currency;
		}

		@Override
		protected ArcusTransport.Message getInitialMessage() {
			// Differs from RefundSessionThread's start message only in its second argument.
			return new ArcusTransport.StartMessage(1, 1, currency, amount);
		}

	}

	private class RefundSessionThread extends BaseSessionThread {

		private BigDecimal amount;
		private Currency currency;
		private String rrn;

		public RefundSessionThread(AcquringListener listener, String rrn, BigDecimal amount, Currency currency, String invoiceId) {
			super(listener, invoiceId);
			this.amount = amount;
			this.currency = currency;
			this.rrn = rrn;
		}

		@Override
		protected ArcusTransport.Message getInitialMessage() {
			// The stored rrn is not part of this message.
			return new ArcusTransport.StartMessage(1, 5, currency, amount);
		}

	}

	@Override
	public void doSettlement() throws AcquiringException {
		logger.info("Starting settlement");

		if (this.transport != null) {
			this.transport.stopReader();
			this.transport = null;
		}

		if (this.port != null) {
			try {
				this.port.close();
			} catch (Exception e) {
			}
		}

		try {
			port = openPort(detected);
		} catch (PortInUseException | UnsupportedCommOperationException | NoSuchPortException e) {
			throw new AcquiringException("Can't open port", e);
		}

		this.transport = new ArcusTransport();
		this.transport.startReader(port, this);

		try {
			long start = System.currentTimeMillis();

			String resultCode = null;

			StringBuilder slip = new StringBuilder();

			transport.sendMessage(new ArcusTransport.StartMessage(2, 1, null, null));

			while (true) {
				// The 5 s limit applies only until the first message arrives; setting start to 0
				// below turns it off for the rest of the exchange.
				if (start != 0 && (System.currentTimeMillis() - start) > 5000) {
					throw new AcquiringException("Settlement error - pin pad timed out");
				}
				ArcusTransport.Message message;
				try {
					message = responses.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the loop ends. Unless a STORERC has
					// already arrived, this leads to the "terminated" exception below.
					Thread.currentThread().interrupt();
					break;
				}
				if (message == null) {
					continue;
				}

				start = 0;

				try {
					if (message.getCommand().contentEquals("ENDTR")) {
						transport.sendMessage(ArcusTransport.Message.OK);
						Thread.sleep(500);
						break;
					} else if (message.getCommand().contentEquals("STATUS")) {
						transport.sendMessage(ArcusTransport.Message.OK);
					} else if (message.getCommand().equals("PING")) {
						transport.sendMessage(ArcusTransport.Message.OK);
					} else if (message.getCommand().equals("STORERC")) {
						resultCode = message.getStrParam(0).trim();
						transport.sendMessage(ArcusTransport.Message.OK);
					} else if (message.getCommand().equals("TRACE")) {
						logger.trace("Arcus TRACE: {}", new String(message.getBinaryParam(0), CP1251));
						transport.sendMessage(ArcusTransport.Message.OK);
					} else if (message.getCommand().equals("STARTPRINT")) {
						transport.sendMessage(ArcusTransport.Message.OK);
					} else if (message.getCommand().equals("ENDPRINT")) {
						transport.sendMessage(ArcusTransport.Message.OK);
					} else if (message.getCommand().equals("PRINT")) {
						slip.append(new String(message.getBinaryParam(0), CP1251)).append("\n");
						transport.sendMessage(ArcusTransport.Message.OK);
					} else if (message.getCommand().equals("WARNING")) {
						logger.warn("Arcus WARN: {}", message.getStrParam(0));
						transport.sendMessage(ArcusTransport.Message.OK);
					} else if (isTunnelMessage(message)) {
						transport.sendMessage(processTunnel(message));
					} else {
						transport.sendMessage(ArcusTransport.Message.ERROR);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				} catch (Exception e) {
					logger.error("Error processing pinpad reply", e);
					transport.sendMessage(ArcusTransport.Message.ERROR);
				}
			}

			if (resultCode == null) {
				throw new AcquiringException("Settlement was terminated");
			}

			// Same mapping as in sessions: "00" succeeds, while "12" throws with the code 12 in
			// its message.
			if (resultCode.matches("\\d+") && Integer.parseInt(resultCode) == 0) {
				logger.info("Settlement was successfull");
			} else {
				throw new AcquiringException("Settlement failed, result code: " + resultCode);
			}

		} finally {
			// The transport is not set to null here, unlike in detectDevice.
			this.transport.stopReader();
			for (Tunnel t: tunnels) {
				if (t != null) {
					try {
						t.socket.close();
					} catch (Exception e) {
					}
				}
			}
			if (this.port != null) {
				try {
					this.port.close();
					this.port = null;
				} catch (Exception e) {
				}
			}
		}

	}

	@Override
	public boolean isSettlementRequired() {
		return true;
	}
	@Override
	public String[] getAllowedServiceSlugs() {
		return new String[] {
			"external_plastic_cards",
			"external_plastic_nonitgerated",
		};
	}

	/**
	 * Wraps the serial settings panel from SerialDevice. The config passed to saveChanges must be
	 * an XmlAcquiring, which receives a fresh XmlSerialSettings filled by the serial panel.
	 */
	private class ArcusConfigPanel extends DeviceConfigPanel {

		private DeviceConfigPanel serialPanel;

		public ArcusConfigPanel(DeviceConfigPanel serialPanel) {
			super(new MigLayout("aligny top, alignx left"));
			this.serialPanel = serialPanel;
			add(serialPanel, "Center");
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			XmlSerialSettings serial = new XmlSerialSettings();
			serialPanel.saveChanges(serial);
			((XmlAcquiring) config).setSerialSettings(serial);
		}

		@Override
		public void applyDetectedSettings(Object config) {
			serialPanel.applyDetectedSettings(config);
		}

	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new ArcusConfigPanel(super.getConfigPanel());
	}

	private boolean isTunnelMessage(ArcusTransport.Message msg) {
		// These seven commands are answered by processTunnel instead of the fixed replies.
		return
			msg.getCommand().equals("DEVICEOPEN") ||
			msg.getCommand().equals("DEVICECLOSE") ||
			msg.getCommand().equals("IOCTL") ||
			msg.getCommand().equals("CONNECT") ||
			msg.getCommand().equals("DISCONNECT") ||
			msg.getCommand().equals("WRITE") ||
			msg.getCommand().equals("READ")
		;
	}

	/**
	 * For every command except DEVICEOPEN, string parameter 0 is the handle, so "1" means index 0.
	 * A missing or non-numeric handle, or one that is past the end or closed, gives ERROR. Handle
	 * "0" gives index -1, which makes tunnels.get throw; the calling loop catches that and answers
	 * ERROR.
	 */
	private ArcusTransport.Message processTunnel(ArcusTransport.Message msg) {
		// open tunnel
		if (msg.getCommand().equals("DEVICEOPEN")) {
			if (!"SOCKET".equals(msg.getStrParam(0))) {
				return ArcusTransport.Message.ERROR;
			}
			tunnels.add(new Tunnel());
			// The handle returned is the list size after the add. For example, the third
			// DEVICEOPEN returns "3" even if tunnel 1 has been closed, because closed entries stay
			// in the list as nulls.
			return new ArcusTransport.Message("OK", Integer.toString(tunnels.size()));
		} else {
			String sHandle = msg.getStrParam(0);
			if (sHandle == null) {
				return ArcusTransport.Message.ERROR;
			}
			int handle;
			try {
				handle = Integer.parseInt(sHandle) - 1;
			} catch (NumberFormatException e) {
				return ArcusTransport.Message.ERROR;
			}
			if (tunnels.size() <= handle || tunnels.get(handle) == null) {
				return ArcusTransport.Message.ERROR;
			}

			Tunnel tunnel = tunnels.get(handle);
			Socket socket = tunnel.socket;

			if (msg.getCommand().equals("DEVICECLOSE")) {
				// The socket is closed only if it was ever connected, but the entry is cleared
				// either way.
				if (socket.isConnected()) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				tunnels.set(handle, null);
				return ArcusTransport.Message.OK;
			} else if (msg.getCommand().equals("IOCTL")) {

				String sTimeout = msg.getStrParam(1);
				if (sTimeout == null) {
					return ArcusTransport.Message.ERROR;
				}
				try {
					// The parameter is multiplied by 10 to give milliseconds, so "300" becomes
					// 3000 ms for later CONNECT and READ calls on this tunnel.
					tunnel.readTimeout = Integer.parseInt(sTimeout) * 10;
				} catch (NumberFormatException e) {
					return ArcusTransport.Message.ERROR;
				}

				return ArcusTransport.Message.OK;
			} else if (msg.getCommand().equals("CONNECT")) {

				String sHost = msg.getStrParam(1);
				if (sHost == null) {
					return ArcusTransport.Message.ERROR;
				}

				String sPort = msg.getStrParam(2);
				if (sPort == null) {
					return ArcusTransport.Message.ERROR;
				}

				try {
					logger.trace("Arcus tunnel: opening connection to {}:{}", sHost, sPort);
					// A java.net.Socket connects only once, so after DISCONNECT closes it, a
					// CONNECT on the same handle throws IOException and is answered with ERROR.
					socket.connect(new InetSocketAddress(sHost, Integer.parseInt(sPort)), tunnel.readTimeout);
					return ArcusTransport.Message.OK;
				} catch (NumberFormatException e) {
					return ArcusTransport.Message.ERROR;
				} catch (IOException e) {
					logger.trace("Connection failed");
					return ArcusTransport.Message.ERROR;
				}

			} else if (msg.getCommand().equals("DISCONNECT")) {
				// Closes the socket but keeps the entry, so the handle stays valid until
				// DEVICECLOSE.
				if (!socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				return ArcusTransport.Message.OK;
			} else if (msg.getCommand().equals("WRITE")) {
				byte[] data = msg.getBinaryParam(1);
				if (data == null) {
					return ArcusTransport.Message.ERROR;
				}
				try {
					socket.getOutputStream().write(data);
					return ArcusTransport.Message.OK;
				} catch (IOException e) {
					logger.trace("Arcus tunnel: send error", e);
					return ArcusTransport.Message.ERROR;
				}
			} else if (msg.getCommand().equals("READ")) {

				String sMaxSize = msg.getStrParam(1);
				if (sMaxSize == null) {
					return ArcusTransport.Message.ERROR;
				}

				try {
					// The tunnel's timeout is applied before each read, so an IOCTL between reads
					// takes effect.
					socket.setSoTimeout(tunnel.readTimeout);
					int maxSize = Integer.parseInt(sMaxSize);
					byte[] data = new byte[maxSize];
					// read returns as soon as any bytes are available, so the reply can be shorter
					// than maxSize. At end of stream read returns -1, and copyOfRange then throws,
					// which the calling loop answers with ERROR.
					int nRead = socket.getInputStream().read(data);
					// The reply's first constructor argument is the request's handle string, and
					// the bytes actually read are its only parameter.
					return new ArcusTransport.Message(msg.getStrParam(0), new Object[] {Arrays.copyOfRange(data, 0, nRead)});
				} catch (NumberFormatException e) {
					return ArcusTransport.Message.ERROR;
				} catch (SocketTimeoutException e) {
					// A read timeout is not treated as an error: the reply carries an empty byte
					// array instead.
					return new ArcusTransport.Message(msg.getStrParam(0), new Object[] {new byte[0]});
				} catch (IOException e) {
					logger.trace("Arcus tunnel: send error", e);
					return ArcusTransport.Message.ERROR;
				}
			} else {
				return ArcusTransport.Message.ERROR;
			}

		}
	}

}
