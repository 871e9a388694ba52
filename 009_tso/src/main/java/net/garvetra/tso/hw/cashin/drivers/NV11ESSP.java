/*
 * Drives a banknote validator with a note-float recycler over a serial line using the eSSP
 * protocol, and supplies a Swing panel to configure it. detectDevice probes the port with sync,
 * serial-number, protocol-version and setup commands, negotiates an encryption key, maps device
 * channels to the configured bills, and then starts a background polling thread. Caller threads
 * only change the shared deviceMode field while holding the DeviceMode class monitor, then notify.
 * The polling thread wakes on that monitor, reads the mode and runs the matching idle, cash-in,
 * payout or emptying session, which sets the mode back to idle when it ends. Credited and recycled
 * notes are reported to the CashInController listener, with enabledBills turning channel numbers
 * into money.
 */
package net.garvetra.tso.hw.cashin.drivers;

import gnu.io.SerialPort;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCashCurrency;
import net.garvetra.tso.config.jaxb.main.XmlCashIn;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.FlowControl;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.Parity;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.StopBits;
import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.utils.CurrencyWrapper;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.cashin.CashInDriver;
import net.garvetra.tso.hw.cashin.drivers.impl.ESSPProtocol;
import net.garvetra.tso.hw.cashin.drivers.impl.ESSPProtocol.ESSPException;
import net.garvetra.tso.hw.cashin.drivers.impl.ESSPProtocol.Response;

/**
 * Implements Runnable so that run is the body of the polling thread, and UncaughtExceptionHandler
 * so that the thread restarts itself if an error escapes run.
 */
public class NV11ESSP extends SerialDevice implements CashInDriver, CashInDriver.NoteRecyclable, Runnable, Thread.UncaughtExceptionHandler {
	/**
	 * Slave address handed to ESSPProtocol in detectDevice; every command in this class goes to
	 * this one address.
	 */
	private static final int CASHIN_SLAVE_ID = 0x00;
	private static final int CMD_GET_SN = 0x0C;
	private static final int CMD_SYNC = 0x11;
	private static final int CMD_CHECK_PROTOCOL_VERSION = 0x06;
	private static final int CMD_SETUP = 0x05;
	private static final int CMD_RESET = 0x01;
	private static final int CMD_POLL = 0x07;
	private static final int POLL_RETRIES = 5;
	private static final int CMD_DISABLE = 0x09;
	private static final int CMD_ENABLE = 0x0A;
	private static final int CMD_CHANNEL_VALUE = 0x0E;
	private static final int CMD_DISPLAY_ON = 0x03;
	private static final int CMD_INHIBIT = 0x02;
	private static final int CMD_RESET_KEY = 0x61;
	private static final int CMD_SET_GENERATOR = 0x4A; // SSP_CMD_SET_GENERATOR
	private static final int CMD_SET_MODULUS = 0x4B; // SSP_CMD_SET_MODULUS
	private static final int CMD_REQ_KEY_EXCHANGE = 0x4C; // SSP_CMD_REQUEST_KEY_EXCHANGE
	private static final int CMD_SET_DENOM_ROUTE = 0x3B; // SSP_CMD_SET_DENOMINATION_ROUTE
	private static final int CMD_GET_DENOM_ROUTE = 0x3C; // SSP_CMD_GET_DENOMINATION_ROUTE
	private static final int CMD_SET_VALUE_REPORT_TYPE = 0x45; // SSP_CMD_SET_VALUE_REPORT_TYPE
	private static final int CMD_ENABLE_PAYOUT_DEVICE = 0x5C; // SSP_CMD_ENABLE_PAYOUT_DEVICE
	 private static final int CMD_PAYOUT_NOTE = 0x42; // SSP_CMD_PAYOUT_NOTE
	private static final int CMD_GET_NOTES_POSITIONS = 0x41; // SSP_CMD_GET_NOTE_POSITIONS
	private static final int CMD_EMPTY_ALL = 0x3F; // SSP_CMD_EMPTY_ALL

	// EVENTS AND ERRORS
	// -----------------------------------------------------------------------------
	/* Definitions for Poll Commands Response values for Banknotes */
	private static final int EVENT_READ = 0xEF;// SSP_POLL_READ
	private static final int EVENT_SLAVE_RESET = 0xF1;// SSP_POLL_SLAVE_RESET
	private static final int EVENT_CREDIT = 0xEE; // SSP_POLL_CREDIT
	private static final int EVENT_REJECTING = 0xED; // SSP_POLL_REJECTING
	private static final int EVENT_REJECTED = 0xEC; // SSP_POLL_REJECTED
	private static final int EVENT_STACKING = 0xCC; // SSP_POLL_STACKING
	private static final int EVENT_STACKED = 0xEB; // SSP_POLL_STACKED
	private static final int EVENT_SAFE_JAM = 0xEA; // SSP_POLL_SAFE_JAM
	private static final int EVENT_UNSAFE_JAM = 0xE9; // SSP_POLL_UNSAFE_JAM
	private static final int EVENT_DISABLED = 0xE8; // SSP_POLL_DISABLED
	private static final int EVENT_STACKER_FULL = 0xE7;
	private static final int EVENT_NOTE_CLEARED_FROM_FRONT = 0xE1; // SSP_POLL_NOTE_CLEARED_FROM_FRONT
	private static final int EVENT_NOTE_CLEARED_TO_CASHBOX = 0xE2; // SSP_POLL_NOTE_CLEARED_TO_CASHBOX
	private static final int EVENT_CHANNEL_DISABLE = 0xB5; // SSP_POLL_CHANNEL_DISABLE
	private static final int EVENT_DISPENSING = 0xDA;
	private static final int EVENT_HALTED = 0xD6;
	private static final int EVENT_TIMEOUT = 0xD9;
	private static final int EVENT_EMPTYING = 0xC2;
	private static final int EVENT_EMPTIED = 0xC3;
	private static final int EVENT_SMART_EMPTYING = 0xB3;
	private static final int EVENT_SMART_EMPTIED = 0xB4;
	private static final int EVENT_NOTE_IN_PAYOUT = 0xDB;
	private static final int EVENT_PAYOUT_OOS = 0xC6;
	private static final int EVENT_NOTE_TRANSFERRED_TO_SCTACKER = 0xC9;
	private static final int EVENT_NOTE_HELD_IN_BEZEL = 0xCE;
	private static final int EVENT_NOTE_INTO_STORE_AT_RESET = 0xCB;
	private static final int EVENT_NOTE_INTO_STACKER_AT_RESET = 0xCA;
	private static final int EVENT_NOTE_DISPENSED_AT_RESET = 0xCD;
	private static final int EVENT_NOTE_FLOAT_REMOVED = 0xC7;
	private static final int EVENT_NOTE_FLOAT_ATTACHED = 0xC8;
	private static final int EVENT_DEVICE_FULL = 0xCF;

	/**
	 * doPayOut waits for this event after a note reaches the bezel and treats its arrival as the
	 * customer having taken the note.
	 */
	private static final int EVENT_UNKNOWN_D2 = 0xD2;

	// ===============================================================================
	// DEVICE SPECIFIC VARIABLES
	// ===============================================================================
	private static Map<Currency,String> nvBillValues = new HashMap<>();
	static {
		// Only currency with a built-in denomination list. The panel offers only the keys of this
		// map, and saveChanges rejects any other currency. The semicolon-separated values become
		// the bill check boxes.
		nvBillValues.put(Currency.getInstance("RUB"), "5;10;50;100;500;1000;5000");
	}
	/**
	 * May be null; the constructor and the panel check for this before reading it.
	 */
	private XmlCashIn settings;
	/**
	 * Built in detectDevice from the first four bytes of the GET_SN reply and shown by
	 * getModelName.
	 */
	private long serialNumber;
	/**
	 * Set only when the first configured currency lists at least one bill. While it is null,
	 * setUpChannels inhibits every channel and disables payout.
	 */
	private Currency currency;
	/**
	 * Maps a 1-based device channel number to its bill value at the currency's default scale.
	 * setUpChannels fills it and also inhibits every channel that is not a key. creditNote and
	 * noteAddedToPayout use it to turn a channel number from a poll event into money, and they
	 * ignore channels that are missing.
	 */
	private Map<Integer,BigDecimal> enabledBills = new HashMap<>();
	private CashInController listener;
	private String modelName;
	private Thread deviceThread;
	/**
	 * Written by the polling thread and read by callers. enableCashInput and moveNotesToCashBox do
	 * nothing unless the state is disabled or ready, so before the first successful idle poll they
	 * have no effect.
	 */
	private State deviceState = State.not_connected;
	/**
	 * Created in detectDevice. Every other device method uses it, so detectDevice must succeed
	 * before any of them is called.
	 */
	private ESSPProtocol protocol;
	/**
	 * Delay between polls inside a cash-in, payout or emptying session. IDLE_POLL_PERIOD is the
	 * longest wait between loop passes in run.
	 */
	private static final long ACTIVE_POLL_PERIOD = 250;
	private static final long IDLE_POLL_PERIOD = 1000;
	/**
	 * Set by payout before it switches the mode to payout. doPayOut increments paidOut on the
	 * polling thread, and payout returns that count when the session ends.
	 */
	private PayOutTask payOutTask;
	/**
	 * Starts true only if the key exchange succeeds. setUpChannels then clears it if the payout
	 * device will not enable, if no recycled bill is configured, or if no recycled denomination
	 * was routed.
	 */
	private boolean payOutEnabled;


	/**
	 * The DeviceMode class object is the monitor for every read and change of deviceMode and for
	 * all wait and notify calls. Because it is a class object, all instances share that one lock.
	 */
	enum DeviceMode {
		idle, cashIn, payout, empty
	}
	/**
	 * Callers move it away from idle. The session methods on the polling thread set it back to
	 * idle when they finish.
	 */
	private DeviceMode deviceMode = DeviceMode.idle;

	/**
	 * Passes the serial settings, or null, to SerialDevice. Only the first configured currency is
	 * used, and it is taken only if it lists bills. Currency.getInstance throws
	 * IllegalArgumentException for an unknown code.
	 */
	public NV11ESSP(XmlCashIn settings) throws ConfigurationException {
		super(settings == null ? null : settings.getSerialSettings());
		this.settings = settings;
		if(settings != null && settings.getCurrencies() != null && settings.getCurrencies().size() > 0) {
			if(settings.getCurrencies().size() != 1)
				logger.warn("Bill validator supports only one currency. Only first currency will be used");
			if(settings.getCurrencies().get(0).getBills() != null && settings.getCurrencies().get(0).getBills().size() > 0) {
				currency = Currency.getInstance(settings.getCurrencies().get(0).getCode());
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.hw.cashin.CashInDriver#getModelName()
	 */
	@Override
	public String getModelName() {
		// If SETUP reported a device type that is not in the switch, modelName is still null and
		// the text begins with "null".
		return modelName+" (S/N "+serialNumber+")";
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.hw.cashin.CashInDriver#setListener(net.garvetra.tso.core.CashInController)
	 */
	@Override
	public void setListener(CashInController listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.hw.cashin.CashInDriver#enableCashInput(boolean)
	 */
	@Override
	public void enableCashInput(boolean enable) {
		if(deviceState != State.disabled && deviceState != State.ready) return;
		// Allows only the moves idle to cashIn and cashIn to idle, so a request during payout or
		// emptying is ignored. When cash-in is turned off, doCashIn notices at its next wake,
		// returns, and sends DISABLE in its finally block.
		synchronized(DeviceMode.class) {
			if(enable) {
				if(deviceMode == DeviceMode.idle) {
					deviceMode = DeviceMode.cashIn;
					DeviceMode.class.notifyAll();
				}
			} else {
				if(deviceMode == DeviceMode.cashIn) {
					deviceMode = DeviceMode.idle;
					DeviceMode.class.notifyAll();
				}
			}
		}
	}

	@Override
	public void moveNotesToCashBox() {
		if(deviceState != State.disabled && deviceState != State.ready) return;
		// Sets the mode to empty whatever the current mode is. run starts doEmptyAll on its next
		// pass.
		synchronized(DeviceMode.class) {
			deviceMode = DeviceMode.empty;
			DeviceMode.class.notifyAll();
		}
	}

	@Override
	public int payout(BigDecimal value, int count) {
		// Waits in steps of 100 ms, up to 5000 steps (about 500 s), for any running session to
		// return the mode to idle. If the mode is still not idle, it gives up and reports 0 notes
		// paid.
		synchronized(DeviceMode.class) {
			for(int i=0; i < 5000; i++) {
				if(deviceMode == DeviceMode.idle)
					break;
				try {
					DeviceMode.class.wait(100);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if(deviceMode != DeviceMode.idle) {
				Main.logger.warn("Cannot payout from NV11 device - device is not in idle state");
				return 0;
			}
			// The task must exist before the mode changes, because doPayOut reads payOutTask as
			// soon as it sees the payout mode.
			payOutTask = new PayOutTask(value, count);
			deviceMode = DeviceMode.payout;
			DeviceMode.class.notifyAll();
		}
		// wait releases the monitor, which lets the polling thread run doPayOut. Its finally block
		// sets the mode to idle and notifies, and that ends this loop. The loop gives up after
		// 600000 ms (10 minutes) and returns whatever count has been paid so far.
		synchronized(DeviceMode.class) {
			long startTime = System.currentTimeMillis();
			while(deviceMode != DeviceMode.idle) {
				try {
					DeviceMode.class.wait(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// On interrupt, the interrupt flag is restored and the partial count is
					// returned at once, while the payout may still be running.
					return payOutTask.paidOut;
				}
				if(System.currentTimeMillis() - startTime > 600000) {
					Main.logger.error("Tried to wait for pay out for 10 MIN!");
					break;
				}
			}
			return payOutTask.paidOut;
		}
	}

	@Override
	public State getDeviceState() {
		return deviceState;
	}

	@Override
	public synchronized boolean reset() {
		try {
			protocol.transactCommand(CMD_RESET);
			return true;
		} catch (IOException e) {
			Main.logger.warn("Validator didn't respond on RESET");
			return false;
		}

	}


	@Override
	public synchronized void close() {
		// The polling thread must stop before the port closes so that no poll is in flight.
		// enableCashInput(false) changes nothing unless the state is disabled or ready and the
		// mode is cashIn.
		if(deviceThread != null && deviceThread.isAlive()) {
			deviceThread.interrupt();
			try {
				deviceThread.join();
			} catch (InterruptedException e) {
				// ignore
			}
		}
		this.enableCashInput(false);
		if(port != null)
			port.close();
	}

	/* (non-Javadoc)
	 * @see net.garvetra.tso.hw.SerialDevice#detectDevice(gnu.io.SerialPort)
	 */
	@Override
	public boolean detectDevice(SerialPort port) {
		// Each probe step returns false on a bad reply, and an IOException from any step also
		// returns false. In either case the polling thread is not started, so the driver stays
		// inactive on this port.
		protocol = new ESSPProtocol(port, CASHIN_SLAVE_ID);
		this.port = port;
		try {
			Response response = protocol.transactCommand(CMD_SYNC);
			if(!response.isOk()) {
				Main.logger.info("Incorrect answer on SYNC command");
				return false;
			}
			response = protocol.transactCommand(CMD_GET_SN);
			// GET_SN must return at least four bytes for the serial number to be built.
			if(response.getData().length < 4) {
				Main.logger.warn("Incorrect NV11 answer");
				return false;
			}
			// Big-endian: the bytes 00 01 02 03 give 0x00010203 = 66051.
			serialNumber = ((response.getData()[0] & 0xFF) << 24) |
						   ((response.getData()[1] & 0xFF) << 16) |
						   ((response.getData()[2] & 0xFF) <<  8) |
						   ((response.getData()[3] & 0xFF) <<  0);
			Main.logger.info("Innovative Bill validator S/N {} found", serialNumber);
			// Sends the protocol version 6 as the argument. A negative reply rejects the device.
			response = protocol.transactCommand(CMD_CHECK_PROTOCOL_VERSION, 6);
			if(!response.isOk()) {
				Main.logger.warn("IT Bill validator doesn't support eSSP v6");
				return false;
			}
			response = protocol.transactCommand(CMD_SETUP);
			if(!response.isOk()) {
				Main.logger.warn("Incorrect response");
				return false;
			}
			// The first SETUP data byte selects a display name. An unknown value is only logged,
			// detection continues and modelName stays null.
			switch(response.getData()[0]) {
				case 0x00:
					modelName = "Generic Banknote Validator";
					break;
				case 0x06:
					modelName = "SMART Payout";
					break;
				case 0x07:
					modelName = "Note Float (NV11)";
					break;
				case 0x0D:
				case 0x0E:
				case 0x0F:
					modelName = "Tamper Evident Bag System";
					break;
				default:
					Main.logger.warn("Unsupported device type: {}", response.getData()[0]);
			}
			// If the key exchange fails, only payout is disabled. Cash-in detection still goes on.
			if(!setUpSecurityKey(protocol)) {
				Main.logger.warn("Couldn't set up security key. Pay out is impossible");
				payOutEnabled = false;
			} else {
				payOutEnabled = true;
			}
			if(!setUpChannels()) return false;
		} catch (IOException e) {
			Main.logger.info("Device didn't respond");
			return false;
		}
		// The thread starts only after every setup step has succeeded. It registers this object as
		// its handler, so an escaping error starts a new thread.
		deviceThread = new Thread(this);
		deviceThread.setUncaughtExceptionHandler(this);
		deviceThread.start();
		return true;
	}

	/**
	 * Enables the payout device if possible, then reads the device's channel table. It builds
	 * enabledBills from the configured bills and routes the configured recycled denomination to
	 * payout. Finally it sends an inhibit mask that leaves only the configured channels accepting
	 * notes. It returns false only when the value report type or the inhibit command is rejected.
	 */
	private boolean setUpChannels() throws IOException {
		// Investigate pay out capabilities
		if(payOutEnabled) {
			Response response = protocol.transactSecureCommand(CMD_ENABLE_PAYOUT_DEVICE, 0x01);
			// While the reply is negative and its first data byte is 0x03, the command is resent
			// up to 10 more times, 2 s apart. Any other reply ends the retries.
			for(int i=0; i < 10; i++) {
				if(response.isOk() || response.getData()[0] != 0x03)
					break;
				try {
					Thread.sleep(2000);
					response = protocol.transactSecureCommand(CMD_ENABLE_PAYOUT_DEVICE, 0x01);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Whether payout stays enabled follows the last ENABLE_PAYOUT_DEVICE reply.
			payOutEnabled = response.isOk();
		}
		// Sets value report type 1 before the channel values are read.
		Response response = protocol.transactSecureCommand(CMD_SET_VALUE_REPORT_TYPE, 1);
		if(!response.isOk()) {
			logger.warn("Couldn't set up channel value");
			return false;
		}
		response = protocol.transactCommand(CMD_CHANNEL_VALUE);
		// The expected layout is byte 0 = n channels, then n bytes, then n three-byte currency
		// codes, then n four-byte values, for 1+8n bytes in all. For example, n=7 gives 57 bytes.
		// A length mismatch is only logged.
		int nChannels = response.getData()[0];
		if(response.getData().length != 1+nChannels*8)
			logger.warn("Incorrect channel value response from device");
		if(currency != null && settings.getCurrencies().get(0).getBills() != null && settings.getCurrencies().get(0).getBills().size() > 0) {
			// Map bills
			List<BigDecimal> bills = new ArrayList<>();
			for(String s : settings.getCurrencies().get(0).getBills()) {
				// Each configured bill is scaled to the currency's default fraction digits so that
				// compareTo matches device values. For RUB, "100" becomes 100.00. setScale without
				// a rounding mode throws ArithmeticException if digits would be lost.
				bills.add(new BigDecimal(s).setScale(currency.getDefaultFractionDigits()));
			}
			// Set up recycled bill
			BigDecimal recycledBill = null;
			if(settings.getCurrencies().get(0).getRecycled() != null && !settings.getCurrencies().get(0).getRecycled().isEmpty()) {
				// Only the first recycled entry is used.
				recycledBill = new BigDecimal(settings.getCurrencies().get(0).getRecycled().get(0)).setScale(currency.getDefaultFractionDigits());
			}
			if(recycledBill == null)
				payOutEnabled = false;
			boolean payoutDenomFound = false;
			for(int i=0; i < nChannels; i++) {
				// For channel i, the currency code starts at 1+n+3i and the value at 1+4n+4i. For
				// example, with n=7 and i=2, the code is bytes 14 to 16 and the value is bytes 36
				// to 39.
				int pos = 1+nChannels+i*3;
				byte[] currencyBytes = Arrays.copyOfRange(response.getData(), pos, pos+3);
				// This local String hides the currency field, which is why the field is read
				// through this.currency below.
				String currency = new String(currencyBytes);
				pos = 1+nChannels+nChannels*3+i*4;
				byte[] denomBytes = Arrays.copyOfRange(response.getData(), pos, pos+4);
				// Little-endian: the bytes 0x64 00 00 00 give 100.
				int denom = ((denomBytes[3] & 0xFF) << 24) |
						   ((denomBytes[2] & 0xFF) << 16) |
						   ((denomBytes[1] & 0xFF) <<  8) |
						   ((denomBytes[0] & 0xFF) <<  0);
				if(this.currency.getCurrencyCode().equals(currency)) {
					BigDecimal billValue = new BigDecimal(denom).setScale(this.currency.getDefaultFractionDigits());
					for(BigDecimal bill : bills) {
						if(bill.compareTo(billValue) == 0) {
							// Device channels are numbered from 1, so loop index i is channel i+1.
							enabledBills.put(i+1, billValue);
							break;
						}
					}
					// Route argument 0x00 is sent only for the recycled denomination while payout
					// is still enabled. Every other channel of the configured currency gets 0x01.
					if(recycledBill != null && billValue.compareTo(recycledBill) == 0 && payOutEnabled) {
						// Enable this bill for pay out
						Main.logger.info("Bill {} will be cashed for pay out", billValue);
						Response routResponse = protocol.transactSecureCommand(CMD_SET_DENOM_ROUTE, 0x00, Utils.toBytesLE(i+1), currencyBytes);
						if(routResponse.isOk()) {
							payoutDenomFound = true;
						} else {
							Main.logger.info("Error setting Bill {} route to pay out", billValue);
						}
					} else {
						protocol.transactSecureCommand(CMD_SET_DENOM_ROUTE, 0x01, Utils.toBytesLE(i+1), currencyBytes);
					}
				} else {
					logger.warn("Currency {} is not supported by application. Bill {} ignored", currency, denom);
				}
			}
			// Payout stays on only if the recycled denomination was actually found among the
			// channels and routed.
			if(!payoutDenomFound)
				payOutEnabled = false;
			// Builds a 16-bit mask with bit (channel-1) set for each enabled channel. Shifting
			// left on every pass from 16 down leaves channel 16 in bit 15 and channel 1 in bit 0.
			// For example, channels 1 and 3 give 0x0005.
			int channelBits = 0;
			for(int i=16; i>0; i--) {
				channelBits = (channelBits << 1);
				if(enabledBills.containsKey(i))
					channelBits |= 0x01;
			}
			// The mask is sent low byte first, then high byte. For 0x0005 that is 0x05 followed by
			// 0x00.
			response = protocol.transactCommand(CMD_INHIBIT, channelBits & 0xFF, (channelBits >> 8));
			if(!response.isOk()) {
				logger.warn("Couldn't inhibit channels");
				return false;
			}
		} else {
			// Disable all channels
			response = protocol.transactCommand(CMD_INHIBIT, 0x00, 0x00);
			// Disable payout
			payOutEnabled = false;
		}
		return true;
	}

	/**
	 * Key exchange. The generator and modulus are sent, and the host picks a random exponent in
	 * the range 1 to Integer.MAX_VALUE-1. The host sends generator^exponent mod modulus and
	 * receives the device's value, which it raises to the same exponent mod modulus. The result is
	 * the shared key handed to the protocol. An encrypted GET_SN then has to succeed for the
	 * method to return true.
	 */
	private boolean setUpSecurityKey(ESSPProtocol protocol) throws ESSPException, IOException {
		long primeNumber = 139791917;
		Response response = protocol.transactCommand(CMD_SET_GENERATOR, Utils.toBytesLE(primeNumber));
		if(response.getCode() != ESSPProtocol.RESPONSE_OK) return false;
		long modulus = 769202429;
		response = protocol.transactCommand(CMD_SET_MODULUS, Utils.toBytesLE(modulus));
		if(response.getCode() != ESSPProtocol.RESPONSE_OK) return false;
		// Host secret exponent for the key exchange
		int hostRnd = new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1;
		BigInteger hostInterKey = BigInteger.valueOf(primeNumber).modPow(BigInteger.valueOf(hostRnd), BigInteger.valueOf(modulus));
		response = protocol.transactCommand(CMD_REQ_KEY_EXCHANGE, Utils.toBytesLE(hostInterKey.longValue()));
		if(response.getCode() != ESSPProtocol.RESPONSE_OK) return false;
		BigInteger slaveInterKey = BigInteger.valueOf(Utils.longFromBytesLE(response.getData()));
		long key = slaveInterKey.modPow(BigInteger.valueOf(hostRnd), BigInteger.valueOf(modulus)).longValue();
		// The key must be set before the first transactSecureCommand that follows.
		protocol.setEncryptionKey(Utils.toBytesLE(key));
		// Mark that we are now in encrypted session
		response = protocol.transactSecureCommand(CMD_GET_SN);
		if(!response.isOk()) {
			logger.warn("Couldn't set up secure channel");
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public void run() {
		// The polling loop runs until the thread is interrupted.
		deviceThread.setName("Cash in device NV11");
		logger.info("IT Cash in device thread started");
		while(!Thread.currentThread().isInterrupted()) {
			try {
				DeviceMode mode;
				synchronized(DeviceMode.class) {
					// Waits at most IDLE_POLL_PERIOD, or less if a caller notifies, so a mode
					// change is picked up at once. The mode is read under the lock, but the
					// session runs outside it so callers can change the mode while it runs.
					DeviceMode.class.wait(IDLE_POLL_PERIOD);
					mode = deviceMode;
				}
				switch(mode) {
					case idle:
						idleCheck();
						break;
					case cashIn:
						doCashIn();
						break;
					case payout:
						doPayOut();
						break;
					case empty:
						doEmptyAll();
						break;
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				Main.logger.error("Unexpected exception in NV11 pollint thread!", e);
			}
		}
		logger.info("IT Cash in device thread stopped");

	}


	/**
	 * Splits poll data into events. Each event is an id byte followed by n data bytes. Most ids
	 * have n = 0. Some ids have a fixed n. Some take a count byte, giving n = count*4+1. For
	 * example, EE 03 gives a credit event with data [03], and DA 01 a b c d gives n = 5 with data
	 * [01 a b c d]. Parsing stops early, keeping the events already read, when the data runs out.
	 */
	private List<PollEvent> getEvents(byte[] data) {
		List<PollEvent> result = new ArrayList<>();
		int i=0;
		while(i < data.length) {
			int n = 0;
			int eventId = data[i] & 0xFF;
			switch(eventId) {
				case EVENT_CREDIT:
					n = 1;
					break;
				case EVENT_READ:
				case EVENT_NOTE_CLEARED_FROM_FRONT:
				case EVENT_NOTE_CLEARED_TO_CASHBOX:
					n = 1;
					break;
				case EVENT_NOTE_IN_PAYOUT:
					n = 5;
					break;
			  case EVENT_DISPENSING:
			  case EVENT_HALTED:
			  case EVENT_NOTE_HELD_IN_BEZEL:
			  case EVENT_NOTE_TRANSFERRED_TO_SCTACKER:
			  case EVENT_SMART_EMPTIED:
			  case EVENT_SMART_EMPTYING:
			  case EVENT_UNKNOWN_D2:
			  case EVENT_NOTE_DISPENSED_AT_RESET:
			  case EVENT_NOTE_INTO_STACKER_AT_RESET:
			  case EVENT_NOTE_INTO_STORE_AT_RESET:
			  case EVENT_TIMEOUT:
			        if(data.length - i < 2)
			        	return result;
                    n = data[i+1]*4+1;
                    break;
				default:
					break;
			}
			// Stops when fewer than n+1 bytes remain, so an event is only added with its full
			// data.
			if(data.length - i <= n)
				return result;
			result.add(new PollEvent(eventId, data, i+1, n));
			i+=n;
			i++;
		}
		return result;
	}

	/**
	 * Any positive poll sets the state to ready unless the cassette is full, and idleCheck never
	 * clears a full state. A jam event sets the state to jammed, and the next positive poll
	 * without a jam sets it back to ready. A negative reply sets failure, and an IOException is
	 * only logged, leaving the state as it was.
	 */
	private void idleCheck() {
		try {
			Response response = protocol.transactCommand(CMD_POLL);
			if(response.isOk()) {
				if(deviceState != State.cassete_full)
					deviceState = State.ready;
				List<PollEvent> events = getEvents(response.getData());
				for(PollEvent e : events) {
					switch(e.eventId) {
						case EVENT_STACKER_FULL:
						case EVENT_DEVICE_FULL:
							deviceState = State.cassete_full;
							break;
						case EVENT_SAFE_JAM:
						case EVENT_UNSAFE_JAM:
							deviceState = State.jammed;
							break;
					}
				}
			} else {
				logger.warn("NV11 POLL response is not OK!");
				deviceState = State.failure;
			}
		} catch (IOException e) {
			logger.warn("Poll exception!", e);
		}
	}

	/**
	 * Sends EMPTY_ALL, then polls every ACTIVE_POLL_PERIOD until an EMPTIED event arrives. The
	 * finally block returns the mode to idle on every exit.
	 */
	private void doEmptyAll() throws IOException, InterruptedException {
		try {
			Response response = protocol.transactCommand(CMD_EMPTY_ALL);
			if(!response.isOk()) {
				Main.logger.warn("Negative response on enable: {}", Integer.toHexString(response.getCode()));
				deviceMode = DeviceMode.idle;
				return;
			}
			while(true) {
				synchronized(DeviceMode.class) {
					DeviceMode.class.wait(ACTIVE_POLL_PERIOD);
				}
				response = protocol.transactCommand(CMD_POLL);
				if(response.isOk()) {
					List<PollEvent> events = getEvents(response.getData());
					for(PollEvent e : events) {
						if(e.eventId == EVENT_EMPTIED)
							return;
					}
				}
			}
		} finally {
			deviceMode = DeviceMode.idle;
		}
	}
	/**
	 * Enables note acceptance and turns the display on, then polls until the mode leaves cashIn or
	 * the device reports it is full. Credited notes and notes stored in the payout go to the
	 * listener.
	 */
	private void doCashIn() throws InterruptedException {
		Response response;
		try {
			response = protocol.transactCommand(CMD_ENABLE);
			if(!response.isOk()) {
				Main.logger.warn("Negative response on enable: {}", Integer.toHexString(response.getCode()));
				deviceMode = DeviceMode.idle;
				return;
			}
			Main.logger.debug("Cash-in enabled");
			protocol.transactCommand(CMD_DISPLAY_ON);
			while(true) {
				synchronized(DeviceMode.class) {
					// The mode is checked after every wait, so enableCashInput(false) ends the
					// session within about ACTIVE_POLL_PERIOD.
					DeviceMode.class.wait(ACTIVE_POLL_PERIOD);
					if(deviceMode != DeviceMode.cashIn)
						return;
				}
				response = protocol.transactCommand(CMD_POLL);
				if(response.isOk()) {
					List<PollEvent> events = getEvents(response.getData());
					for(PollEvent e : events) {
						switch(e.eventId) {
							case EVENT_READ:
							case EVENT_SLAVE_RESET:
							case EVENT_DISABLED:
							case EVENT_STACKING:
							case EVENT_STACKED:
								break;
							case EVENT_CREDIT:
								creditNote(e);
								break;
							case EVENT_NOTE_IN_PAYOUT:
								noteAddedToPayout(e);
								break;
							case EVENT_STACKER_FULL:
							case EVENT_DEVICE_FULL:
								// A full stacker or device ends the session. The finally block
								// then disables the device and returns to idle.
								deviceState = State.cassete_full;
								return;
							default:
								Main.logger.debug("Unexpected NV11 event: {}", Integer.toHexString(e.eventId));
								break;
						}
					}
				}
			}
		} catch (IOException e) {
			Main.logger.warn("Error in CASH-IN session", e);
		} finally {
			try {
				// DISABLE is always attempted, and its IOException is ignored, so the mode is
				// still reset to idle.
				response = protocol.transactCommand(CMD_DISABLE);
			} catch (IOException e) {
			}
			Main.logger.debug("Cash-in disabled");
			deviceMode = DeviceMode.idle;
		}
	}

	/**
	 * Pays out one note per pass until count is reached. For each note it checks that the note
	 * float still holds notes (first data byte 0 means empty), sends PAYOUT_NOTE, waits up to 5 s
	 * for the note to reach the bezel, then up to 30 s for EVENT_UNKNOWN_D2. Any failure or
	 * timeout ends the loop. The finally block sets the mode to idle and notifies, which wakes
	 * payout().
	 */
	private void doPayOut() throws InterruptedException {
		try {
			payOutLoop: while(payOutTask.paidOut < payOutTask.count) {
				Response response = protocol.transactSecureCommand(CMD_GET_NOTES_POSITIONS);
				if(response.getData()[0] == 0) {
					Main.logger.debug("No more notes in NoteFloat");
					break payOutLoop;
				}
				response = protocol.transactSecureCommand(CMD_PAYOUT_NOTE); // eSSP v6+ version
				if(!response.isOk()) {
					Main.logger.warn("Couldn't pay out note!");
					break payOutLoop;
				}
				if(!waitForPayoutEvent(EVENT_NOTE_HELD_IN_BEZEL, 5000)) {
					Main.logger.warn("Note didn't come to bezel!");
					break payOutLoop;
				}
				// The note is counted once it reaches the bezel, before the customer takes it.
				payOutTask.paidOut++;
				if(!waitForPayoutEvent(EVENT_UNKNOWN_D2, 30000)) {
					Main.logger.warn("Client didn't take note from bezel");
					break payOutLoop;
				}
			}
		} catch (IOException e) {
			Main.logger.warn("Error in PAY OUT session", e);
		} finally {
			synchronized(DeviceMode.class) {
				deviceMode = DeviceMode.idle;
				DeviceMode.class.notifyAll();
			}
		}
	}

	/**
	 * Polls every ACTIVE_POLL_PERIOD until the expected event appears or the timeout passes. Other
	 * events in the same replies are dropped. If the mode has left payout, it throws
	 * InterruptedException.
	 */
	private boolean waitForPayoutEvent(int expectedEvent, long timeout) throws InterruptedException, IOException {
		long timeStart = System.currentTimeMillis();
		while(System.currentTimeMillis() - timeStart <= timeout) {
			synchronized(DeviceMode.class) {
				DeviceMode.class.wait(ACTIVE_POLL_PERIOD);
				if(deviceMode != DeviceMode.payout)
					throw new InterruptedException();
			}
			Response response = protocol.transactCommand(CMD_POLL);
			if(response.isOk()) {
				List<PollEvent> events = getEvents(response.getData());
				for(PollEvent e : events) {
					if(e.eventId == expectedEvent) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Holds an event id and a copy of the data bytes that follow it in the poll reply.
	 */
	private static class PollEvent {
		private int eventId;
		private byte[] data;

		public PollEvent(int eventId, byte[] data, int pos, int len) {
			this.eventId = eventId;
			this.data = Arrays.copyOfRange(data, pos, pos+len);
		}
	}

	/**
	 * count is the number of notes requested. paidOut is written by the polling thread and read by
	 * the thread that called payout.
	 */
	private static class PayOutTask {
		private BigDecimal value;
		private int count;
		private int paidOut;

		public PayOutTask(BigDecimal value, int count) {
			super();
			this.value = value;
			this.count = count;
		}
	}

	/**
	 * Reads a channel number from the event data, turns it into a value through enabledBills and
	 * reports it as stored in the payout. Channels that are not mapped are skipped.
	 */
	private void noteAddedToPayout(PollEvent e) {
		int nNotes = e.data[0];
		for(int i=0; i < nNotes; i+=4) {
			int nChannel = e.data[i+1] & 0xFF;
			BigDecimal value = enabledBills.get(nChannel);
			if(value != null)
				listener.cashStoredInPayout(currency, value, PayoutDeviceType.billValidator);
		}
	}

	private void creditNote(PollEvent e) {
		// The first data byte is the channel number. For example, 3 looks up enabledBills.get(3).
		// Unmapped channels are not reported.
		BigDecimal value = enabledBills.get(e.data[0] & 0xFF);
		if(value != null)
			listener.cashCredited(currency, value, PayInDeviceType.billValidator);
	}



	/**
	 * An inner class, so it reads the enclosing driver's settings. It builds a currency combo, a
	 * capacity combo and a CardLayout with one bill panel per known currency, keyed by currency
	 * code, and embeds the serial settings panel.
	 */
	public class NV11Panel extends DeviceConfigPanel {
		private static final long serialVersionUID = 1L;
		private JComboBox<Integer> comboCapacity;
		private JComboBox<CurrencyWrapper> comboCurrency;
		private DeviceConfigPanel serialPanel;
		private Map<Currency,List<JCheckBox>> checkBoxes = new HashMap<>();
		private Map<Currency,JComboBox<String>> recycledNotes = new HashMap<>();

		public NV11Panel(DeviceConfigPanel serialPanel) {
			super(new MigLayout("ins 0, fillx, gapx 5"));
			this.serialPanel = serialPanel;
			JPanel billsPanel = new JPanel(new CardLayout());
			billsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.accepted_bills")));
			add(new JLabel(Configurator.getString("captions.currency")+":"));
			comboCurrency = new JComboBox<>();
			for(Map.Entry<Currency,String> e : nvBillValues.entrySet()) {
				comboCurrency.addItem(new CurrencyWrapper(e.getKey()));
			}
			add(comboCurrency);
			Currency currency = null;
			// With no saved currency, it falls back to the shop currency, then to the default
			// locale's currency. A currency missing from the combo is added and selected, and
			// saveChanges later rejects it if unsupported.
			if(settings == null || settings.getCurrencies() == null || settings.getCurrencies().size() <= 0) {
				// Select default currency
				if(ShopConfigPanel.shopCurrency != null)
					currency = Currency.getInstance(ShopConfigPanel.shopCurrency);
				else
					try {
						// Currency.getInstance(Locale) throws IllegalArgumentException for a
						// locale without a country. The exception is swallowed, so currency stays
						// null and nothing is preselected.
						currency = Currency.getInstance(Locale.getDefault());
					} catch(IllegalArgumentException e) {
					}
				if(currency != null) {
					CurrencyWrapper cw = new CurrencyWrapper(currency);
					boolean found = false;
					for(int i = 0; i < comboCurrency.getItemCount(); i++) {
						if(comboCurrency.getItemAt(i).equals(cw)) {
							found = true;
							comboCurrency.setSelectedIndex(i);
							break;
						}
					}
					if(!found) {
						comboCurrency.addItem(cw);
						comboCurrency.setSelectedItem(cw);
					}
				}
			} else {
				comboCurrency.setSelectedItem(new CurrencyWrapper(Currency.getInstance(NV11ESSP.this.settings.getCurrencies().get(0).getCode())));
				currency = Currency.getInstance(NV11ESSP.this.settings.getCurrencies().get(0).getCode());
			}
			add(new JLabel(Configurator.getString("captions.cassete_capacity")+":"));
			comboCapacity = new JComboBox<Integer>(new Integer[] { 1000, 1500, 2000 } );
			add(comboCapacity, "wrap");
			if(NV11ESSP.this.settings != null && settings.getCapacity() > 0) {
				comboCapacity.setSelectedItem(settings.getCapacity());
			}
			add(billsPanel, "spanx 4, grow, wrap");
			add(serialPanel, "spanx 4, grow, wrap");
			// Adds a card for every known bill currency. The bill list comes from nvBillValues, or
			// else from CurrencyManager's banknotes joined with ";". For example, 10 and 50 give
			// "10;50".
			for(Currency c : CurrencyManager.getKnownBillCurrencies()) {
				String bills;
				if(nvBillValues.containsKey(c)) {
					bills = nvBillValues.get(c);
				} else {
					bills = ""; // Convert to pseudo bill string
					for(BigDecimal v : CurrencyManager.getBankNotes(c)) {
						if(!bills.isEmpty())
							bills += ";";
						bills += v.toString();
					}
				}
				// The saved bill selection applies only to the saved currency's card. A null list
				// makes every check box on a card start checked.
				List<String> enabledBills = null;
				if(currency != null && c.equals(currency) && settings != null
						&& settings.getCurrencies() != null && !settings.getCurrencies().isEmpty()) {
					enabledBills = settings.getCurrencies().get(0).getBills();
				}
				checkBoxes.put(c, new ArrayList<>());
				// The first saved recycled note is passed to every card. setSelectedItem on a
				// non-editable JComboBox changes nothing if the item is not in the list.
				String recyclingNote = null;
				if(settings != null && settings.getCurrencies() != null && !settings.getCurrencies().isEmpty() && settings.getCurrencies().get(0) != null) {
					if(settings.getCurrencies().get(0).getRecycled() != null && !settings.getCurrencies().get(0).getRecycled().isEmpty())
					recyclingNote = settings.getCurrencies().get(0).getRecycled().get(0);
				}
				// The card name is the currency code, which is the same key that the show calls
				// use.
				billsPanel.add(createCurrencyPanel(c, bills, enabledBills, recyclingNote), c.getCurrencyCode());
			}
			comboCurrency.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if(e.getStateChange() == ItemEvent.SELECTED) {
						CurrencyWrapper c = (CurrencyWrapper) comboCurrency.getSelectedItem();
						((CardLayout)billsPanel.getLayout()).show(billsPanel, c.getCurrencyCode());
					}
				}
			});
			((CardLayout)billsPanel.getLayout()).show(billsPanel, ((CurrencyWrapper) comboCurrency.getSelectedItem()).getCurrencyCode());
		}
		/* (non-Javadoc)
		 * @see net.garvetra.tso.config.app.DeviceConfigPanel#applyDetectedSettings(java.lang.Object)
		 */
		@Override
		public void applyDetectedSettings(Object config) {
			// Detected settings are all serial settings, so they go to the serial panel.
			serialPanel.applyDetectedSettings(config);
		}

		/**
		 * Creates one check box per bill token. The recycling combo's index 0 is the "recycling
		 * disabled" caption, followed by the checked bills in token order.
		 */
		private JPanel createCurrencyPanel(Currency currency, String bills, List<String> enabledBills, String recycling) {
			JPanel p = new JPanel(new MigLayout("fillx, wrap 4"));
			List<JCheckBox> checkBoxes = this.checkBoxes.get(currency);
			JComboBox<String> cbRecycling = new JComboBox<>(new String[] { Configurator.getString("captions.notes_recycling_disabled") });
			recycledNotes.put(currency, cbRecycling);

			ActionListener checkListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Keeps the recycling list in ascending numeric order. A newly checked bill is
					// inserted before the first larger entry, skipped if already present, or
					// appended at the end. An unchecked bill is removed. For example, [disabled,
					// 10, 100] plus 50 inserts at index 2. Index 0 is skipped because it is not a
					// number.
					Double value = Double.parseDouble(((JCheckBox)e.getSource()).getText());
					if(((JCheckBox)e.getSource()).isSelected()) {
						boolean addToEnd = true;
						for(int i=1; i < cbRecycling.getItemCount(); i++) {
							Double v = Double.parseDouble(cbRecycling.getItemAt(i));
							if(Math.abs(v-value) < 0.00001) {
								addToEnd = false;
								break;
							}
							if(v > value) {
								addToEnd = false;
								cbRecycling.insertItemAt(((JCheckBox)e.getSource()).getText(), i);
								break;
							}
						}
						if(addToEnd)
							cbRecycling.addItem(((JCheckBox)e.getSource()).getText());
					} else {
						cbRecycling.removeItem(((JCheckBox)e.getSource()).getText());
					}
				}
			};
			// Fill checkboxes
			String[] tokens = bills.split(";");
			for(int i=0; i < tokens.length; i++) {
				// A "-" token takes up a slot in the list but makes no check box.
				if(tokens[i].equals("-")) continue; // skip nulls
				JCheckBox cb = new JCheckBox(tokens[i], enabledBills == null ? true : enabledBills.contains(tokens[i]));
				cb.addActionListener(checkListener);
				checkBoxes.add(cb);
				p.add(cb);
				if(enabledBills == null || enabledBills.contains(tokens[i]))
					cbRecycling.addItem(tokens[i]);
			}
			if(recycling != null) cbRecycling.setSelectedItem(recycling);
			p.add(new JLabel(Configurator.getString("captions.notes_recycling")), "newline, spanx 4, split 2");
			p.add(cbRecycling);

			return p;
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// Saving requires the selected currency to be in nvBillValues, to equal the shop
			// currency, and to have at least one checked bill. Otherwise it throws
			// ConfigurationException. Serial settings are written into a fresh object by the
			// serial panel.
			if(!nvBillValues.containsKey(((CurrencyWrapper) comboCurrency.getSelectedItem()).getCurrency())) {
				throw new ConfigurationException(Configurator.getString("msg.cashin_currency_not_supported"));
			}
			if(!((CurrencyWrapper) comboCurrency.getSelectedItem()).getCurrency().getCurrencyCode().equals(ShopConfigPanel.shopCurrency)) {
				throw new ConfigurationException(Configurator.getString("msg.cashin_shop_currency"));
			}
			XmlSerialSettings xmlSerial = new XmlSerialSettings();
			serialPanel.saveChanges(xmlSerial);
			XmlCashIn xmlCashIn = (XmlCashIn) config;
			xmlCashIn.setSerialSettings(xmlSerial);
			xmlCashIn.setRecycler(30);
			XmlCashCurrency xmlCurrency = new XmlCashCurrency();
			xmlCurrency.setBills(new ArrayList<>());
			Currency c = ((CurrencyWrapper) comboCurrency.getSelectedItem()).getCurrency();
			xmlCurrency.setCode(c.getCurrencyCode());
			for(JCheckBox cb : checkBoxes.get(c)) {
				if(cb.isSelected())
					xmlCurrency.getBills().add(cb.getText());
			}
			JComboBox<String> cbRecycling = recycledNotes.get(c);
			// Index 0 is the disabled caption, so a recycled note is stored only when a real bill
			// is selected.
			if(cbRecycling.getSelectedIndex() > 0) {
				xmlCurrency.setRecycled(Arrays.asList((String) cbRecycling.getSelectedItem()));
			}
			if(xmlCurrency.getBills().isEmpty())
				throw new ConfigurationException(Configurator.getString("msg.no_accepted_bills"));
			xmlCashIn.setCurrencies(new ArrayList<>());
			xmlCashIn.getCurrencies().add(xmlCurrency);
			xmlCashIn.setCapacity((Integer)comboCapacity.getSelectedItem());
		}

	}

	/**
	 * run catches every Exception, so only other throwables, such as Errors, reach this handler. A
	 * fresh thread then runs the same loop with this same handler.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
    	logger.error("Uncaught exception in Cash in device: " + e.getMessage(), e);
    	deviceThread = new Thread(this);
    	deviceThread.setUncaughtExceptionHandler(this);
    	deviceThread.start();
	}

	/**
	 * The serial parameters offered for this device are 9600 or 19200 baud, 8 data bits, no
	 * parity, two stop bits and no flow control.
	 */
	@Override
	protected int[] getCommonBaudRates() {
		return new int[] { 9600, 19200 };
	}

	@Override
	protected int[] getCommonDataBits() {
		return new int[] { 8 };
	}

	@Override
	protected Parity[] getCommonParities() {
		return new Parity[] { Parity.none };
	}

	@Override
	protected StopBits[] getCommonStopBits() {
		return new StopBits[] { StopBits.two };
	}

	@Override
	protected FlowControl getCommonFlowControl() {
		return FlowControl.none;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		// Wraps the base class's serial panel, so serial settings are edited inside the device
		// panel.
		return new NV11Panel(super.getConfigPanel());
	}
}
