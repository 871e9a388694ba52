/*
 * Drives a serial bill validator through a CCNETProtocol object. detectDevice resets and
 * identifies the unit, then starts a background thread. That thread polls the device, turns each
 * status reply into a State, switches bill acceptance on or off to follow enableCashInput, and
 * reports accepted bills to the CashInController listener. A static table maps each supported
 * currency to its bill values by device bill-type index, and the constructor turns the configured
 * bills into an index-to-value map. Device commands from the polling thread and close are
 * serialized on the instance monitor. The nested panel edits the same XmlCashIn settings.
 */
package net.garvetra.tso.hw.cashin.drivers;

import gnu.io.SerialPort;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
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
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.cashin.CashInDriver;
import net.garvetra.tso.hw.cashin.drivers.impl.CCNETProtocol;
import net.garvetra.tso.hw.cashin.drivers.impl.CCNETProtocol.Command;

public class CashCode extends SerialDevice implements CashInDriver, Runnable, UncaughtExceptionHandler {

	/**
	 * Semicolon-separated bill values per currency, where a value's position is the device's
	 * bill-type code and "-" marks an unused position. For RUB, "200" sits at position 12, so bill
	 * type 12 is worth 200. This table decides both which currencies the constructor accepts and
	 * which the panel lets the user save.
	 */
	private static Map<Currency, String> cashcodeBillValues = new HashMap<>();
	
	private CCNETProtocol protocol;
	private Thread deviceThread;
	private State deviceState = State.not_connected; 
	private Currency currency;

	private static final int POLL_RETRIES = 5;
	//100 msec
	private static final long ACTIVE_POLL_PERIOD = 100;
	//1 sec
	private static final long PASSIVE_POLL_PERIOD = 1000;
	/**
	 * Sleep between polls. It is written by doEnableInput and read by the polling thread before it
	 * takes the lock, hence volatile.
	 */
	private volatile long pollPeriod = PASSIVE_POLL_PERIOD;
	
	/**
	 * Bill-type index to face value, holding only the configured bills. It feeds the enable mask
	 * in doEnableInput and the credited amount when a bill is reported.
	 */
	private Map<Integer, BigDecimal> enabledBills= new HashMap<>();
	
	private CashInController listener;
	
	/**
	 * Requested acceptance state. It is only stored here, and the polling thread acts on it when
	 * the device reports a disabled or ready status.
	 */
	private boolean acceptingEnabled;

	private XmlCashIn settings;

	private String serialNumber;

	private String partNumber;
	
	static{
		cashcodeBillValues.put(Currency.getInstance("RUB"), "-;5;10;50;100;500;1000;5000;-;-;-;-;200;2000");
		cashcodeBillValues.put(Currency.getInstance("UAH"), "-;1;2;5;10;20;50;100;200;500");
		cashcodeBillValues.put(Currency.getInstance("TJS"), "-;1;5;10;20;50;100");
		cashcodeBillValues.put(Currency.getInstance("GEL"), "-;1;2;5;10;20;50;100;200");
		cashcodeBillValues.put(Currency.getInstance("BHD"), "-;0.5;1;5;10;20");
	}
		

	/**
	 * Reads only the first configured currency. If that currency has no bills, both currency and
	 * enabledBills stay empty, so doEnableInput later refuses to enable. A currency missing from
	 * the table throws ConfigurationException.
	 */
	public CashCode(XmlCashIn settings) throws ConfigurationException{
		super(settings == null? null : settings.getSerialSettings());
		this.settings = settings;
		if ((settings != null) && (settings.getCurrencies() != null) && (settings.getCurrencies().size() > 0)){
			if (settings.getCurrencies().size() != 1){
				logger.warn("CashCode supports only one currency. Only first currency will be used");
			}
			if ((settings.getCurrencies().get(0).getBills() != null) && 
					(settings.getCurrencies().get(0).getBills().size() > 0)){
				currency = Currency.getInstance(settings.getCurrencies().get(0).getCode());
				//enabling bills
				String encoded = cashcodeBillValues.get(currency);
				if (encoded == null){
					throw new ConfigurationException("Currency " + currency.getCurrencyCode() + " not supported by this model");
				}
				// Keeps the split position as the key so it matches the device's bill-type code.
				// "-" placeholders are skipped but still take up an index.
				String[] tokens = encoded.split(";");
				for (int i = 0; i < tokens.length; i++){
					// Matching is by exact string, so a configured "0.5" enables the BHD 0.5 bill
					// while "0.50" would not. The panel saves checkbox texts taken from the same
					// table tokens.
					if ((!tokens[i].equals("-")) && (settings.getCurrencies().get(0).getBills().contains(tokens[i]))){
						enabledBills.put(i, new BigDecimal(tokens[i]));								
					}
				}				
			}			
		}
	}
	
	@Override
	public void setListener(CashInController listener) {
		this.listener = listener;
	}

	private void doEnableInput(boolean enable){
		// Also covers a disable request, which then sends nothing to the device.
		if ((currency == null) || enabledBills.isEmpty()){
			if (enable){
				logger.info("Cannot enable CashCode - no currency or bills");
			}
			return;
		}
		logger.info((enable ? "Enabling" : "Disabling") + " cash input.");
		byte[] cmdData = new byte[6];
		if (enable){
			int packed = 0;
			// Builds a 24-bit mask in which bit k is set when bill type k is enabled, with type 23
			// shifted in first. Enabling types 1 and 2 gives packed = 6, so cmdData =
			// {0,0,6,0,0,0}.
			for (int i = 0; i < 24; i++){
				packed <<= 1;
				packed |= enabledBills.containsKey(24 - i - 1)? 1 : 0;  
			}
			cmdData[0] = (byte)(packed >> 16);
			cmdData[1] = (byte)((packed >> 8) & 0xff);
			cmdData[2] = (byte)(packed & 0xff);
			cmdData[3] = 0;
			cmdData[4] = 0;
			cmdData[5] = 0;		
			logger.debug("Enabling bills: " + SerialDevice.createDumpString(cmdData));
		} else {
			Arrays.fill(cmdData, (byte)0);
		}
		// Up to three attempts, retried only when an IOException is thrown. A reply with a nonzero
		// code logs a warning and ends the loop without retrying. This needs protocol set by
		// detectDevice.
		for (int i = 0; i < 3; i++){
			try{
				Command response = protocol.transactCommand(protocol.createCommand(52, cmdData));
				if (response.getCmd() != 0){
					logger.warn("Cash code device didn't respond on enable bills command");
				}
				break;
			} catch (IOException e){
				logger.warn("Error enabling/disabling cash in device", e);
			}
		}
		// The period changes whether or not the command got through, so accepting mode polls every
		// 100 ms and idle mode every second.
		pollPeriod = enable? ACTIVE_POLL_PERIOD : PASSIVE_POLL_PERIOD;
	}

	/**
	 * Does not talk to the device, so the effect comes on a later poll of the background thread.
	 */
	@Override
	public synchronized void enableCashInput(boolean enable) {
		//todo no guarantee that disabling will go
		acceptingEnabled = enable;
	}
	
	/**
	 * Candidate serial parameters for this device: 9600 or 19200 baud, 8 data bits, no parity, one
	 * stop bit, no flow control.
	 */
	@Override
	protected int[] getCommonBaudRates() {
		return new int[]{9600, 19200};
	}

	@Override
	protected int[] getCommonDataBits() {
		return new int[]{SerialPort.DATABITS_8};
	}

	@Override
	protected Parity[] getCommonParities() {
		return new Parity[]{Parity.none};
	}

	@Override
	protected StopBits[] getCommonStopBits() {
		return new StopBits[]{StopBits.one};
	}

	@Override
	protected FlowControl getCommonFlowControl() {
		return FlowControl.none;
	}

	@Override
	public boolean detectDevice(SerialPort port){
		// The protocol and port must be set before reset(), which uses them. A failed reset ends
		// detection before any identification attempt.
		protocol = new CCNETProtocol(port);
		this.port = port;
		if (!reset()){
			return false;
		}		
		//identification
		try{
			Command response = protocol.transactCommand(protocol.createCommand(55, null));
			// The reply needs at least 27 data bytes, since bytes 0–13 and 14–25 are read below.
			if ((response.getCmdData() == null) || (response.getCmdData().length < 27)){
				throw new IOException("Incorrect IDENTIFY response");
			}
			StringBuilder partNumber = new StringBuilder();
			// The part number is the reply's command byte taken as a character, followed by 14
			// ASCII data bytes. The serial number is the next 12 bytes.
			partNumber.appendCodePoint(response.getCmd());
			partNumber.append(new String(response.getCmdData(), 0, 14, "ASCII"));
			this.serialNumber = new String(response.getCmdData(), 14, 12, "ASCII");
			this.partNumber = partNumber.toString();
			logger.info("CashCode part #: {}, Serial #: {}", partNumber, this.serialNumber);
		} catch (IOException e){
			logger.debug("Cashcode: Incorrect response to IDENTIFICATION command", e);
			return false;
		}
		// Polling starts only after a successful identification. With this instance as its
		// handler, a crash restarts the thread.
		deviceThread = new Thread(this);
		deviceThread.setUncaughtExceptionHandler(this);
		deviceThread.start();
		return true;
	}

	/**
	 * Sends command 48 up to POLL_RETRIES (5) times and returns true on the first reply with code
	 * 0. An IOException or a nonzero code just moves on to the next attempt.
	 */
	@Override
	public synchronized boolean reset(){
		//resetting
		for (int i = 0; i < POLL_RETRIES; i++){
			try{
				Command response = protocol.transactCommand(protocol.createCommand(48, null));
				if (response.getCmd() != 0){
					continue;
				}
				//device successfully initialized. Stopping reset loop
				return true;
			} catch (IOException e){
			}
		}
		//no initial response
		logger.info("Cashcode didn't response on RESET");
		return false;
	}
	
	@Override
	public void close(){
		if ((deviceThread != null) && (deviceThread.isAlive())){
			deviceThread.interrupt();
			try{
				deviceThread.join();
			} catch (InterruptedException e){
			}
		}
		if (protocol != null){
			// Taken only after the polling thread has been joined, so the join never waits on a
			// thread blocked on this monitor.
			synchronized(CashCode.this){
				doEnableInput(false);
			}
		}
		if (port != null){
			port.close();
		}
	}
	
	private void setOptions(){
	}
	
	@Override
	public String getModelName() {
		// serialNumber is set only by a successful detectDevice, so it tells whether detection has
		// happened.
		if (serialNumber == null){
			return "Cashcode (undetected)";
		}
		return String.format("Cashcode / %d bills cassete. S/N: %s, P/N: %s", settings.getCapacity(), serialNumber, partNumber);
	}

	@Override
	public void run() {
		deviceThread.setName("Cash in device");
		logger.info("Cash in device thread started");
		int pollRetry = 0; 
		boolean failInformed = false;
		boolean cheatInformed = false;
		// -1 means no bill is pending credit. It is set when a bill is credited and cleared by the
		// statuses that follow.
		byte prevBillType = -1;
		
		// Interrupting the thread during the sleep throws InterruptedException and breaks the
		// loop. An interrupt at any other point is seen by this check.
		while (!deviceThread.isInterrupted()){
			try {
				Thread.sleep(pollPeriod);
				synchronized(CashCode.this){
					try{
						// Polls the device while holding the instance lock, so enable/disable
						// commands and close never interleave with a poll. The reply code then
						// selects the new deviceState.
						Command response = protocol.transactCommand(protocol.createCommand(51, null));
						//success. Analyze response
						if (response.getCmd() == 71){
							if (!failInformed){
								failInformed = true;
								logger.warn("Cash-in device hardware failure. Code: {}", Integer.toHexString(response.getCmdData()[0]));
							}
							deviceState = State.failure;
						} else if (response.getCmd() == 65){
							deviceState = State.cassete_full;
						} else if (response.getCmd() == 66){
							deviceState = State.cassete_removed;
						} else if ((response.getCmd() == 67) || (response.getCmd() == 68)){
							deviceState = State.jammed;
						} else if (response.getCmd() == 16){
							deviceState = State.not_connected;
							reset();
						} else if ((response.getCmd() == 17) || (response.getCmd() == 18) || (response.getCmd() == 19)){
							//do nothing
						} else if (response.getCmd() == 25){
							// Code 25 sets State.disabled and clears both one-time log flags. If
							// acceptance was requested, the enable mask is sent, which also
							// switches to fast polling.
							failInformed = false;
							cheatInformed = false;
							if (deviceState == State.not_connected){
								setOptions();
							}
							deviceState = State.disabled;
							if (acceptingEnabled){
								doEnableInput(true);
							}
						} else if (response.getCmd() == 20){
							deviceState = State.ready;
							failInformed = false;
							cheatInformed = false;
							if (!acceptingEnabled){
								doEnableInput(false);
								setOptions();
							}
						} else if ((response.getCmd() == 21) || (response.getCmd() == 23)){
							deviceState = State.ready;
							prevBillType = -1;
						} else if ((response.getCmd() == 24) || (response.getCmd() == 130)){
							deviceState = State.ready;
							prevBillType = -1;
						} else if (response.getCmd() == 129){
							// a bill is credited only once until the device reports it finished
							if (prevBillType == -1){
								prevBillType = response.getCmdData()[0];
								// The first data byte is the bill-type index, looked up in
								// enabledBills. A type outside the configured bills is logged
								// rather than credited, and nothing is credited while no listener
								// is set.
								BigDecimal value = enabledBills.get((int)prevBillType);
								if (value != null){
									if (listener != null){
										listener.cashCredited(currency, value, PayInDeviceType.billValidator);
									}
								} else {
									logger.error("Unknown bill type accepted: {}", prevBillType);
								}
							}
						} else if (response.getCmd() == 69){
							if (!cheatInformed){
								cheatInformed = true;
								//cheat. Nothing to do so far 
							}
						}
					} catch (IOException e){
						// pollRetry is not cleared by a successful poll. The 7th counted failure
						// sets not_connected and restarts the count, because the counter must
						// exceed 5.
						if (pollRetry > POLL_RETRIES){
							logger.info("No response from cash-in device");
							deviceState = State.not_connected;
							pollRetry = 0;
						} else {
							pollRetry++;
						}
					}
				}
			} catch (InterruptedException e) {
				break;
			}
		}
		logger.info("Cash in device thread stopped");
	}

	/**
	 * Logs the error and starts a fresh polling thread on this instance with the same handler.
	 * Poll state that lives in run()'s locals, such as prevBillType and pollRetry, starts over.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("Uncaught exception in Cash in device: " + e.getMessage(), e);
		deviceThread = new Thread(this);
		deviceThread.setUncaughtExceptionHandler(this);
		deviceThread.start();
	}

	@Override
	public State getDeviceState() {
		return deviceState;
	}


	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new CashCodePanel(super.getConfigPanel());
	}
	
	/**
	 * Configuration panel with a currency selector, a cassette capacity selector, one card of bill
	 * checkboxes per known bill currency, and the serial settings panel. saveChanges writes the
	 * choices back into an XmlCashIn.
	 */
	public class CashCodePanel extends DeviceConfigPanel {

		private static final long serialVersionUID = 1L;

		private JComboBox<Integer> comboCapacity;
		private JComboBox<CurrencyWrapper> comboCurrency;
		private DeviceConfigPanel serialPanel;
		private Map<Currency, List<JCheckBox>> checkBoxes = new HashMap<>();
		
		public CashCodePanel(DeviceConfigPanel serialPanel) {
			super(new MigLayout("ins 0, fillx, gapx 5"));
			
			this.serialPanel = serialPanel;
			final JPanel billsPanel = new JPanel(new CardLayout());
			billsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
					Configurator.getString("captions.accepted_bills")));
			
			add(new JLabel(Configurator.getString("captions.currency") + ":"));
			
			comboCurrency = new JComboBox<>();
			for (Entry<Currency, String> e: cashcodeBillValues.entrySet()){
				comboCurrency.addItem(new CurrencyWrapper(e.getKey()));
			}
			
			add(comboCurrency);
			
			Currency currency = null;
			//selected currency
			if ((settings == null) || (settings.getCurrencies() == null) || (settings.getCurrencies().size() <= 0)){
				// With no saved currency, it falls back to the shop currency code and then to the
				// default locale's currency. Currency.getInstance(Locale) throws
				// IllegalArgumentException when the locale has no usable country, and currency
				// then stays null.
				if (ShopConfigPanel.shopCurrency != null){
					currency = Currency.getInstance(ShopConfigPanel.shopCurrency);
				} else {
					try{
						currency = Currency.getInstance(Locale.getDefault());
					} catch (IllegalArgumentException e){
					}
				}
				if (currency != null){
					CurrencyWrapper cw = new CurrencyWrapper(currency);
					//enabling default currency
					boolean found = false;
					for (int i = 0; i < comboCurrency.getItemCount(); i++){
						if (comboCurrency.getItemAt(i).equals(cw)){
							found = true;
							comboCurrency.setSelectedIndex(i);
							break;
						}
					}
					// A default currency missing from the table is still added and selected so it
					// shows, but saveChanges rejects it.
					if (!found){
						comboCurrency.addItem(cw);
						comboCurrency.setSelectedItem(cw);
					}
				}
			} else {
				comboCurrency.setSelectedItem(new CurrencyWrapper(Currency.getInstance(settings.getCurrencies().get(0).getCode())));
				currency = Currency.getInstance(settings.getCurrencies().get(0).getCode());
			}

			add(new JLabel(Configurator.getString("captions.cassete_capacity") + ":"));
			
			this.comboCapacity = new JComboBox<>(new Integer[]{1000, 1500, 2000});
			add(comboCapacity, "wrap");
			if ((settings != null) && (settings.getCapacity() > 0)){
				comboCapacity.setSelectedItem(settings.getCapacity());
			}
			add(billsPanel, "spanx 4, grow, wrap");
			add(serialPanel, "spanx 4, grow, wrap");
			
			// One card per known bill currency, keyed by currency code. Table currencies use their
			// device-indexed values; others join CurrencyManager's banknote values with ";", so no
			// "-" placeholders appear.
			for (Currency c: CurrencyManager.getKnownBillCurrencies()){
				String bills;
				if (cashcodeBillValues.containsKey(c)){
					bills = cashcodeBillValues.get(c);
				} else {
					bills = "";
					for (BigDecimal v: CurrencyManager.getBankNotes(c)){
						if (!bills.isEmpty()){
							bills += ";";
						}
						bills += v.toString();
					}
				}
				
				// Only the saved currency's card gets its stored bill list. On every other card
				// enabledBills stays null, so all its boxes start checked.
				List<String> enabledBills = null; 
				if ((currency != null) && (c.equals(currency)) && (settings != null)
						&& (settings.getCurrencies() != null) && (settings.getCurrencies().size() > 0)){
					enabledBills = settings.getCurrencies().get(0).getBills();
				}
				checkBoxes.put(c, new ArrayList<JCheckBox>());
				billsPanel.add(createCurrencyPanel(bills, enabledBills, checkBoxes.get(c)), c.getCurrencyCode());
			}
			
			// Switches the visible bill card to the newly selected currency. The card name is the
			// currency code used when the cards were added.
			comboCurrency.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED){
						CurrencyWrapper c = (CurrencyWrapper)comboCurrency.getSelectedItem();
						((CardLayout)billsPanel.getLayout()).show(billsPanel, c.getCurrencyCode());
					}
				}
			});
			((CardLayout)billsPanel.getLayout()).show(billsPanel, ((CurrencyWrapper)comboCurrency.getSelectedItem()).getCurrencyCode());
		}
		
		@Override
		public void applyDetectedSettings(Object config) {
			serialPanel.applyDetectedSettings(config);
		}
		
		private JPanel createCurrencyPanel(String bills, List<String> enabledBills, List<JCheckBox> checkBoxes){
			JPanel p = new JPanel(new MigLayout("fillx, wrap 3"));
			String[] tokens = bills.split(";");
			for (int i = 0; i < tokens.length; i++){
				if (!tokens[i].equals("-")){
					// Each checkbox's text is the bill token itself, which is what saveChanges
					// stores and what the driver constructor matches against the table.
					JCheckBox cb = new JCheckBox(tokens[i], enabledBills == null ? true : enabledBills.contains(tokens[i]));
					checkBoxes.add(cb);
					p.add(cb);
				}
			}
			return p;
		}
		
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// The currency must be in the device table and equal the shop currency code. Both
			// checks run before anything is written to config.
			if (!cashcodeBillValues.containsKey(((CurrencyWrapper)comboCurrency.getSelectedItem()).getCurrency())){
				throw new ConfigurationException(Configurator.getString("msg.cashin_currency_not_supported"));
			}
			//TODO check for ShopConfigPanel.shopCurrency != null
			if (!((CurrencyWrapper)comboCurrency.getSelectedItem()).getCurrency().getCurrencyCode().equals(ShopConfigPanel.shopCurrency)){
				throw new ConfigurationException(Configurator.getString("msg.cashin_shop_currency"));
			}
			XmlSerialSettings xmlSerial = new XmlSerialSettings();
			serialPanel.saveChanges(xmlSerial);
			
			XmlCashIn xmlCashIn = (XmlCashIn)config;

			xmlCashIn.setSerialSettings(xmlSerial);
			XmlCashCurrency xmlCurrency = new XmlCashCurrency();
			
			xmlCurrency.setBills(new ArrayList<String>());
			Currency c = ((CurrencyWrapper)comboCurrency.getSelectedItem()).getCurrency();
			xmlCurrency.setCode(c.getCurrencyCode());
			// Only the checked boxes of the selected currency's card are saved. Boxes on other
			// cards are ignored.
			for (JCheckBox cb: checkBoxes.get(c)){
				if (cb.isSelected()){
					xmlCurrency.getBills().add(cb.getText());
				}
			}
			
			// Saving with no bill checked throws, since the driver would then have nothing to
			// enable.
			if (xmlCurrency.getBills().isEmpty()){
				throw new ConfigurationException(Configurator.getString("msg.no_accepted_bills"));
			}
			xmlCashIn.setCurrencies(new ArrayList<XmlCashCurrency>());
			xmlCashIn.getCurrencies().add(xmlCurrency);
			xmlCashIn.setCapacity((Integer)comboCapacity.getSelectedItem());
		}
		
	}
	
}
