/*
 * Drives a card payment terminal through a native library loaded with JNA, running each sale,
 * refund or reversal on a background thread that reports its outcome to an AcquringListener. open
 * loads the library and opens a connection. startSaleSession, startRefundSession and
 * startAutoreversalSession then pass a session thread to startSession, which lets only one thread
 * be live at a time. Sale and refund threads keep calling the library while it returns -20 or
 * until 45 seconds pass, then read the newest receipt_N_N.txt file in the working directory to
 * fill slip fields and decide approval. The RRN parsed from that receipt is kept in lastRRN so a
 * later autoreversal can cancel that transaction.
 */
package net.garvetra.tso.hw.acquiring.drivers;

import com.sun.jna.Native;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.hw.DetectableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.PosTerminal;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.acquiring.drivers.impl.UIC680Lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIC680 implements PosTerminal, DetectableDevice {

	/**
	 * Limit in milliseconds (45 s) on how long sale and refund threads keep calling the library
	 * while it reports no card. It is checked only after each call returns, so a session can run
	 * past it by the length of one call.
	 */
	private static final long SESSION_TIMEOUT = 45000L;

	/**
	 * Read only by the settings panel, to prefill the host fields.
	 */
	private XmlAcquiring config;
	/**
	 * JNA binding, loaded lazily by open or autoDetectDevice and kept for later calls;
	 * startSession refuses to run while it is null.
	 */
	private UIC680Lib uicLib;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Base for the session threads: holds the listener and invoice id, and finds the receipt files
	 * the library writes into the process working directory (user.dir).
	 */
	private abstract class BaseSessionThread extends Thread {
		
		protected AcquringListener listener;
		protected String invoiceId;
		protected Pattern PATTERN_RECEIPTS = Pattern.compile("receipt_\\d+_\\d+\\.txt");
		
		protected BaseSessionThread(AcquringListener listener, String invoiceId) {
			this.listener = listener;
			this.invoiceId = invoiceId;
		}
		
		/**
		 * Deletes every matching receipt before a session, so that getLastReceipt in this session
		 * cannot pick up a receipt left by an earlier one. listFiles returns null when the
		 * directory cannot be listed, and then nothing is deleted; a failed delete is ignored.
		 */
		protected void clearReceipts() {
			File dir = new File(System.getProperty("user.dir"));
			File[] receipts = dir.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					return PATTERN_RECEIPTS.matcher(name).matches();
				}
			});
			if (receipts != null)
				for (File f : receipts) {
					logger.trace("Deleting old receipt {}", f.getName());
					f.delete();
				}
		}
		
		/**
		 * Returns the matching file with the greatest modification time, or null when there is
		 * none or the directory cannot be listed. Because the comparison is strict, the file
		 * listed first wins a tie.
		 */
		protected File getLastReceipt() {
			File dir = new File(System.getProperty("user.dir"));
			File[] receipts = dir.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					return PATTERN_RECEIPTS.matcher(name).matches();
				}
			});
			File latest = null;
			if (receipts != null)
				for (File f : receipts) {
					if (latest == null || latest.lastModified() < f.lastModified())
						latest = f;
				}
			return latest;
		}
		
		/**
		 * Returns the trimmed text after the first colon, e.g. "RRN:  000123 " gives "000123". A
		 * line with no colon gives an empty string.
		 */
		protected String getValue(String receiptLine) {
			int n = receiptLine.indexOf(':');
			if (n == -1) return "";
			return receiptLine.substring(n+1).trim();
		}
	}

	/**
	 * Settings form for the terminal host. The constructor fills it from the outer config and
	 * falls back to built-in defaults when the config, host or IP is missing.
	 */
	private class UICDevicePanel extends DeviceConfigPanel {
		
		private JTextField textAddress;
		private JTextField textPort;
		
		public UICDevicePanel() {
			super(new MigLayout("aligny top, alignx left"));
			
			JPanel panelHost = new JPanel(new MigLayout(""));
			panelHost.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.acquiring.host")));
			add(panelHost);
			
			//---- host address
			panelHost.add(new JLabel(Configurator.getString("captions.ip_address")), "wrap");
			textAddress = new JTextField(10);
			panelHost.add(textAddress, "wrap");
			
			//---- host port
			panelHost.add(new JLabel(Configurator.getString("captions.ip_port")), "wrap");
			textPort = new JTextField(4);
			panelHost.add(textPort);
			
			if (config != null && config.getHost() != null) {
				if (config.getHost().getIp() != null)
					textAddress.setText(config.getHost().getIp());
				else
					textAddress.setText("203.0.113.10");
				// A port of 0 is treated as unset and replaced by the default.
				if (config.getHost().getPort() != 0)
					textPort.setText(Integer.toString(config.getHost().getPort()));
				else
					textPort.setText("22228");
			} else {
				textAddress.setText("203.0.113.10");
				textPort.setText("22228");
			}
		}

		/**
		 * Checks both fields before calling setHost, so a rejected value leaves the existing host
		 * in the passed XmlAcquiring unchanged. The argument must be an XmlAcquiring or the cast
		 * throws ClassCastException.
		 */
		@Override
		public void saveChanges(Object config)
				throws ConfigurationException {
			XmlAcquiring xmlAcquiring = (XmlAcquiring)config;
			XmlAcquiring.XmlHost xmlHost = new XmlAcquiring.XmlHost();
			if (!textAddress.getText().matches("^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"))
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_address"));
			xmlHost.setIp(textAddress.getText());
			try {
				// Empty or non-numeric text makes parseInt throw, which is reported as a
				// configuration error.
				xmlHost.setPort(Integer.parseInt(textPort.getText()));
			} catch (NumberFormatException e) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port"));
			}
			xmlAcquiring.setHost(xmlHost);
		}

		@Override
		public void applyDetectedSettings(Object config) {
		}
		
	}

	/**
	 * Runs one card payment and reports an accepted, declined, card error or processing error
	 * result to the listener.
	 */
	private class SaleThread extends BaseSessionThread {
		
		private BigDecimal amount;
		private Currency currency;
		
		public SaleThread(AcquringListener listener, String invoiceId, BigDecimal amount, Currency currency) {
			super(listener, invoiceId);
			this.amount = amount;
			this.currency = currency;
		}

		@Override
		public void run() {
			clearReceipts();
			// Reset at the start, so a sale that fails, times out or leaves no receipt leaves no
			// earlier RRN for autoreversal.
			lastRRN = null;
			long timeStart = System.currentTimeMillis();
			// Converts the amount to minor units using the currency's default fraction digits. For
			// example, 12.34 with 2 digits times 100 gives 1234; longValue drops any remaining
			// fraction, so 12.345 also gives 1234.
			String sAmount = Long.toString(amount.multiply(new BigDecimal((long)Math.pow(10, currency.getDefaultFractionDigits()))).longValue());
			// The code stays negative if the thread is interrupted before the library gives a
			// final result (before the first call or after a -20), so the session ends with
			// processingError.
			int code = -1;
			while (!isInterrupted()) {
				try {
					// The insert-card prompt is sent again on every polling round.
					listener.displayMessage(CardMessageType.insertCard);
					logger.trace("UIC <- doPayment({}, {})", sAmount, currency.getNumericCode());
					code = uicLib.doPayment(sAmount, currency.getNumericCode());
					logger.trace("UIC -> returned {}", code);
					// -20: no card yet, keep polling
					if (code != -20) break;
				} catch (Throwable e) {
					// Any error from the native call, including linkage errors, ends the session
					// with processingError and no receipt is read.
					logger.warn("UIC library error", e);
					listener.processingError();
					return;
				}
				// Reached only after a -20 result, because any other code has already left the
				// loop.
				if (System.currentTimeMillis() > timeStart + SESSION_TIMEOUT) {
					listener.cardError("Read timeout");
					return;
				}
			}
			Map<SlipField, String> fields = new HashMap<SlipField, String>();
			if (code >= 0) {
				// просматриваем последний файл с датой
				File receipt = getLastReceipt();
				if (receipt != null) {
					// The return code sets the default verdict (0 means approved). A Status line
					// in the receipt overrides it, and the last such line wins.
					boolean approved = code == 0;
					logger.trace("UIC -> (receipt): {}", receipt.getName());
					StringBuilder slip = new StringBuilder();
					try (BufferedReader r = new BufferedReader(new FileReader(receipt))) {
						String line;
						// Every line goes into the slip text, whether or not it is a known field.
						// A repeated key overwrites the earlier value in the map.
						while ((line = r.readLine()) != null) {
							if (line.startsWith("TID:")) {
								fields.put(SlipField.terminalId, getValue(line));
							} else if (line.startsWith("RRN:")) {
								// Also stored in the outer lastRRN, which startAutoreversalSession
								// uses to cancel this transaction.
								fields.put(SlipField.RRN, lastRRN = getValue(line));
							} else if (line.startsWith("Response code:")) {
								fields.put(SlipField.responseCode, getValue(line));
							} else if (line.startsWith("Authorization code:")) {
								fields.put(SlipField.authCode, getValue(line));
							} else if (line.startsWith("Status:")) {
								approved = getValue(line).equalsIgnoreCase("approved");
							}
							slip.append(line).append('\n');
							logger.trace("UIC -> (Receipt): {}", line);
						}
					} catch (IOException e) {
						// After a read error, the fields and slip text read so far are still used
						// to report a result.
						logger.warn("Error reading file " + receipt.getName(), e);
					}
					if (approved) listener.transactionAccepted(fields, invoiceId, slip.toString());
					else listener.transactionDeclined(fields);
				} else {
					logger.warn("No receipt file!");
					// Without a receipt, the return code alone decides. An accepted result then
					// carries no fields and an empty slip, and lastRRN stays null.
					if (code == 0) listener.transactionAccepted(fields, invoiceId, "");
					else listener.transactionDeclined(fields);
				}
			} else {
				// Negative codes other than -20 are reported as a processing failure, not as a
				// decline.
				listener.processingError();
			}
			
		}
	}

	/**
	 * Refund session that follows the same polling, receipt parsing and outcome rules as the sale,
	 * but calls doCancel with the RRN of the transaction being refunded.
	 */
	private class RefundThread extends BaseSessionThread {
		
		private BigDecimal amount;
		private Currency currency;
		private String rrn;
		
		public RefundThread(AcquringListener listener, String invoiceId, BigDecimal amount, BigDecimal originalAmount, Currency currency, String rrn) {
			super(listener, invoiceId);
			this.amount = amount;
			this.currency = currency;
			this.rrn = rrn;
		}

		@Override
		public void run() {
			clearReceipts();
			// After a refund, lastRRN holds the RRN from the refund's own receipt, or null.
			lastRRN = null;
			long timeStart = System.currentTimeMillis();
			String sAmount = Long.toString(amount.multiply(new BigDecimal((long)Math.pow(10, currency.getDefaultFractionDigits()))).longValue());
			int code = -1;
			while (!isInterrupted()) {
				try {
					listener.displayMessage(CardMessageType.insertCard);
					logger.trace("UIC <- doCancel({}, {}, {})", sAmount, currency.getNumericCode(), rrn);
					code = uicLib.doCancel(sAmount, currency.getNumericCode(), rrn);
					logger.trace("UIC -> returned {}", code);
					// -20: no card yet, keep polling
					if (code != -20) break;
				} catch (Throwable e) {
					logger.warn("UIC library error", e);
					listener.processingError();
					return;
				}
				if (System.currentTimeMillis() > timeStart + SESSION_TIMEOUT) {
					listener.cardError("Read timeout");
					return;
				}
			}
			Map<SlipField, String> fields = new HashMap<SlipField, String>();
			if (code >= 0) {
				// просматриваем последний файл с датой
				File receipt = getLastReceipt();
				if (receipt != null) {
					boolean approved = code == 0;
					logger.trace("UIC -> (receipt): {}", receipt.getName());
					StringBuilder slip = new StringBuilder();
					try (BufferedReader r = new BufferedReader(new FileReader(receipt))) {
						String line;
						while ((line = r.readLine()) != null) {
							if (line.startsWith("TID:")) {
								fields.put(SlipField.terminalId, getValue(line));
							} else if (line.startsWith("RRN:")) {
								fields.put(SlipField.RRN, lastRRN = getValue(line));
							} else if (line.startsWith("Response code:")) {
								fields.put(SlipField.responseCode, getValue(line));
							} else if (line.startsWith("Authorization code:")) {
								fields.put(SlipField.authCode, getValue(line));
							} else if (line.startsWith("Status:")) {
								approved = getValue(line).equalsIgnoreCase("approved");
							}
							slip.append(line).append('\n');
							logger.trace("UIC -> (Receipt): {}", line);
						}
					} catch (IOException e) {
						logger.warn("Error reading file " + receipt.getName(), e);
					}
					if (approved) listener.transactionAccepted(fields, invoiceId, slip.toString());
					else listener.transactionDeclined(fields);
				} else {
					logger.warn("No receipt file!");
					if (code == 0) listener.transactionAccepted(fields, invoiceId, "");
					else listener.transactionDeclined(fields);
				}
			} else {
				listener.processingError();
			}
			
		}
	}

	/**
	 * Cancels the transaction with the given rrn in a single library call, with no polling or
	 * timeout. Only code 0 counts as accepted; the listener gets empty fields either way, and
	 * receipts are cleared but not read.
	 */
	private class AutoreversalThread extends BaseSessionThread {
		
		private String rrn;
		
		public AutoreversalThread(AcquringListener listener, String invoiceId, String rrn) {
			super(listener, invoiceId);
			this.rrn = rrn;
		}

		@Override
		public void run() {
			clearReceipts();
			try {
				logger.trace("UIC <- doCancelLast({})", rrn);
				int code = uicLib.doCancelLast(rrn);
				logger.trace("UIC -> returned {}", code);
				if (code != 0) {
					listener.transactionDeclined(new HashMap<>());
				} else {
					listener.transactionAccepted(new HashMap<>(), invoiceId, "");
				}
			} catch (Throwable e) {
				logger.warn("UIC library error", e);
				listener.processingError();
				return;
			}
			
		}
	}
	
	/**
	 * No library is loaded here; that waits until open or autoDetectDevice.
	 */
	public UIC680(XmlAcquiring config) {
		this.config = config;
	}
	
	@Override
	public String getModelName() {
		return "UIC-680";
	}

	@Override
	public String[] getAllowedServiceSlugs() {
		return new String[] {"external_plastic_cards", "external_plastic_nonitgerated"};
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	/**
	 * Loads the native library "uic" on first use; a load failure becomes DeviceNotFoundException.
	 */
	@Override
	public void open() throws DeviceNotFoundException, AcquiringException {
		if (uicLib == null)
			try {
				uicLib = Native.load("uic", UIC680Lib.class);
			} catch (Throwable e) {
				logger.error("Error loading library", e);
				throw new DeviceNotFoundException(e.getMessage());
			}
		// The exception for a non-zero result is thrown inside this try, so the catch logs it and
		// rethrows a new AcquiringException with the same message.
		try {
			int result = uicLib.openConnection();
			if (result != 0)
				throw new AcquiringException("Initialization error, code: " + result);
		} catch (Throwable e) {
			logger.error("UIC library error", e);
			throw new AcquiringException(e.getMessage());
		}
		
	}

	/**
	 * If a previous session is still running, waits up to 3 seconds for it to end. If it is still
	 * alive after that, the new thread is not started and an exception is thrown; the old session
	 * is not interrupted here, which is what stopSession is for.
	 */
	protected void startSession(BaseSessionThread thread) throws AcquiringException {
		if (uicLib == null) {
			throw new AcquiringException("UIC library is not initialized");
		}
		if (currentSession != null && currentSession.isAlive()) {
			try {
				currentSession.join(3000);
			} catch (InterruptedException e) {
				// Restores the caller's interrupt flag before reporting the failure.
				Thread.currentThread().interrupt();
				throw new AcquiringException("Session interrupted");
			}
			if (currentSession.isAlive()) {
				throw new AcquiringException("Previous POS session is not ended");
			}
		}
		currentSession = thread;
		currentSession.start();
	}
	
	@Override
	public void startSaleSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException {
		startSession(new SaleThread(listener, invoiceId, amount, currency));
		
	}
	
	@Override
	public void startRefundSession(AcquringListener listener, String rrn, String invoiceId, Currency currency, BigDecimal amount, BigDecimal originalAmount) throws AcquiringException {
		// Checked before any thread is created, because doCancel needs the RRN of the original
		// transaction.
		if (rrn == null) {
			throw new AcquiringException("No RRN supplied");
		}
		startSession(new RefundThread(listener, invoiceId, amount, originalAmount, currency, rrn));
		
	}
	
	@Override
	public void startPreAuthSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException {
		throw new AcquiringException("Not implemented");
	}
	
	@Override
	public void startPreAuthConfirmSession(AcquringListener listener, String rrn, String preAuthCode, String invoiceId, Currency currency, BigDecimal amount) throws AcquiringException {
		throw new AcquiringException("Not implemented");
	}
	
	@Override
	public void startAutoreversalSession(AcquringListener listener, Currency currency, String invoiceId) throws AcquiringException {
		// Uses the RRN from the most recent sale or refund receipt; an empty string counts as
		// missing.
		if (lastRRN == null || lastRRN.isEmpty()) {
			throw new AcquiringException("No last RRN");
		}
		startSession(new AutoreversalThread(listener, invoiceId, lastRRN));
	}

	/**
	 * The thread last started, kept so startSession can wait for it and stopSession can interrupt
	 * it.
	 */
	private BaseSessionThread currentSession;

	/**
	 * Written by the session threads and read by startAutoreversalSession on the caller's thread.
	 */
	private String lastRRN;
	
	/**
	 * Only sets the interrupt flag. The sale and refund loops see it before their next library
	 * call, so a call already in progress runs until it returns.
	 */
	@Override
	public void stopSession() {
		if (currentSession != null && currentSession.isAlive()) {
			currentSession.interrupt();
		}
	}

	/**
	 * Closes the connection but keeps the loaded library, so a later open reuses it.
	 */
	@Override
	public void close() {
		if (uicLib != null) {
			uicLib.closeConnection();
		}
	}

	@Override
	public void doSettlement() throws AcquiringException {
	}

	@Override
	public boolean isSettlementRequired() {
		return false;
	}

	/**
	 * Probes for the device by loading the library and opening a connection. A non-zero result or
	 * any library error becomes DeviceNotFoundException; on success it returns a new XmlAcquiring
	 * with no fields set by this code.
	 */
	@Override
	public Object autoDetectDevice() throws DeviceNotFoundException {
		if (uicLib == null) {
			try {
				uicLib = Native.load("uic", UIC680Lib.class);
			} catch (Throwable e) {
				Configurator.logger.error("Error loading library", e);
				throw new DeviceNotFoundException(e.getMessage());
			}
		}
		try {
			int result = uicLib.openConnection();
			try {
				if (result != 0)
					throw new DeviceNotFoundException("Code: " + result);
			} finally {
				// Runs in finally, so the probe's connection is closed even when the open result
				// is a failure.
				uicLib.closeConnection();
			}
		} catch (Throwable e) {
			Configurator.logger.error("UIC library error", e);
			throw new DeviceNotFoundException(e.getMessage());
		}
		return new XmlAcquiring();
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new UICDevicePanel();
	}
	
}
