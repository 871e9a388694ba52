/*
 * Serial driver for a coin hopper. detectDevice sends "AI" and accepts the port only if the reply
 * starts with "ALFA", which marks the device ready and stores the reply as its name. dispense
 * sends a dispense command, polls the remaining-coin count until it reaches zero or stops changing
 * for 7 seconds, then sends a stop command and returns how many coins came out. deviceState and
 * deviceName are shared between detection, dispensing and getModelName. The inner STODPanel lets
 * the user pick one currency and a single coin value, and writes them with the serial settings
 * into an XmlHopper.
 */
package net.garvetra.tso.hw.hopper.drivers;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlHopper;
import net.garvetra.tso.config.jaxb.main.XmlHopperCurrency;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.hopper.CoinDispenserDriver;
import net.garvetra.tso.utils.CurrencyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver for hopper by STOD
 *
 */
public class STODCube extends SerialDevice implements CoinDispenserDriver {
	/**
	 * Outgoing and incoming frames are logged at trace level as dumps, so enabling trace shows the
	 * whole exchange.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Used to decode the identification reply when checking for the "ALFA" prefix.
	 */
	private Charset ASCII = Charset.forName("ASCII");
	/**
	 * May be null; the constructor and the config panel both check for that.
	 */
	private XmlHopper config;
	/**
	 * Starts as not_connected, becomes ready after a successful detectDevice, and becomes empty
	 * when dispense ends with coins still owed.
	 */
	private State deviceState = State.not_connected;
	/**
	 * Set only by a successful detectDevice; until then getModelName ends in "null".
	 */
	private String deviceName;
	
	/**
	 * A null config gives the serial base class null settings instead of failing here.
	 */
	public STODCube(XmlHopper config) {
		super(config == null ? null : config.getSerialSettings());
		this.config = config;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		// Wraps the generic serial settings panel inside the hopper panel so both are edited and
		// saved together.
		return new STODPanel(super.getConfigPanel());
	}

	@Override
	protected int[] getCommonBaudRates() {
		// Combined with the getters below, the port is always offered as 8 data bits, no parity,
		// one stop bit and no flow control; only the baud rate varies, over these five values.
		return new int[]{115200, 57600, 38400, 19200, 9600};
	}

	@Override
	protected int[] getCommonDataBits() {
		return new int[]{8};
	}

	@Override
	protected XmlSerialSettings.Parity[] getCommonParities() {
		return new XmlSerialSettings.Parity[]{XmlSerialSettings.Parity.none};
	}

	@Override
	protected XmlSerialSettings.StopBits[] getCommonStopBits() {
		return new XmlSerialSettings.StopBits[]{XmlSerialSettings.StopBits.one};
	}

	@Override
	protected XmlSerialSettings.FlowControl getCommonFlowControl() {
		return XmlSerialSettings.FlowControl.none;
	}

	@Override
	public String getModelName() {
		return "STOD Cube " + deviceName;
	}

	@Override
	public State getDeviceState() {
		return deviceState;
	}
	
	/**
	 * Currency combo on the left, and a card panel with one card of coin radio buttons per known
	 * coin currency; the combo switches cards.
	 */
	private class STODPanel extends DeviceConfigPanel {
		private JComboBox<CurrencyWrapper> cbCurrency;
		/**
		 * Keyed by currency, so applying and saving settings can find the buttons of the selected
		 * currency's card.
		 */
		private Map<Currency, List<JRadioButton>> rbCoins = new HashMap<Currency, List<JRadioButton>>();
		private DeviceConfigPanel serialPanel;
		
		public STODPanel(DeviceConfigPanel serialPanel) {
			super(new MigLayout(""));
			
			this.serialPanel = serialPanel;
			
			// currency and coins
			add(new JLabel(Configurator.getString("captions.hopper.currency")), "");
			// Cards are registered under the currency code, which the item listener uses to show
			// the matching card.
			final JPanel currencyCardPanel = new JPanel(new CardLayout());
			currencyCardPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.hopper.coins")));
			add(currencyCardPanel, "spany 2, wrap");

			Vector<CurrencyWrapper> curVector = new Vector<CurrencyWrapper>();
			for(Currency c : CurrencyManager.getKnownCoinCurrencies()) {
				curVector.add(new CurrencyWrapper(c));
			}
			cbCurrency = new JComboBox<CurrencyWrapper>(curVector);
			add(cbCurrency, "wrap");
			
			// create card panels for currency
			for(Currency c : CurrencyManager.getKnownCoinCurrencies()) {
				// "wrap 4" puts four coin buttons per row; the ButtonGroup allows at most one
				// selected coin per currency.
				JPanel currencyPanel = new JPanel(new MigLayout("wrap 4"));
				ButtonGroup bg = new ButtonGroup();
				List<JRadioButton> buttons = new ArrayList<JRadioButton>();
				rbCoins.put(c, buttons);
				for(BigDecimal v : CurrencyManager.getCoins(c)) {
					JRadioButton rb = new JRadioButton(v.toString());
					currencyPanel.add(rb);
					bg.add(rb);
					buttons.add(rb);
				}
				currencyCardPanel.add(currencyPanel, c.getCurrencyCode());
			}
			
			// serial
			add(serialPanel,  "wrap, spanx 2");

			// actions
			cbCurrency.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// A combo change fires a DESELECTED event for the old item too; only the
					// SELECTED one should switch the card.
					if(e.getStateChange() != ItemEvent.SELECTED) return;
					((CardLayout)currencyCardPanel.getLayout()).show(currencyCardPanel,
							((CurrencyWrapper)cbCurrency.getSelectedItem()).getCurrencyCode());
				}
			});

			// Only the first configured currency and its first coin are applied; any further
			// entries are ignored.
			if(config != null && config.getCurrencies() != null && !config.getCurrencies().isEmpty()) {
				// apply
				Currency c = Currency.getInstance(config.getCurrencies().get(0).getCode());
				cbCurrency.setSelectedItem(new CurrencyWrapper(c));
				BigDecimal activeValue = null;
				// Both sides are scaled to the currency's default fraction digits because
				// BigDecimal.equals compares scale, e.g. a configured "5" and a button "5.00" both
				// become 5.00 with two digits. setScale without rounding throws
				// ArithmeticException if the text has more digits than that.
				if(config.getCurrencies().get(0).getCoins() != null && !config.getCurrencies().get(0).getCoins().isEmpty())
					activeValue = new BigDecimal(config.getCurrencies().get(0).getCoins().get(0)).setScale(c.getDefaultFractionDigits());
				List<JRadioButton> buttons = rbCoins.get(c);
				if(buttons != null) {
					for(JRadioButton b : buttons) {
						BigDecimal v = new BigDecimal(b.getText()).setScale(c.getDefaultFractionDigits());
						// Every other button is cleared, and if no coin was configured activeValue
						// stays null so none is selected.
						b.setSelected(v.equals(activeValue));
					}
				}
			}
		}
			
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// The hopper config is rebuilt with fresh serial settings and exactly one currency;
			// earlier currency entries are replaced.
			XmlHopper xmlConfig = (XmlHopper)config;
			
			XmlSerialSettings xmlSerial = new XmlSerialSettings();
			serialPanel.saveChanges(xmlSerial);
			xmlConfig.setSerialSettings(xmlSerial);
			
			XmlHopperCurrency xmlCurrency = new XmlHopperCurrency();			
			Currency c = ((CurrencyWrapper)cbCurrency.getSelectedItem()).getCurrency();
			xmlCurrency.setCode(c.getCurrencyCode());
			// The list holds the same xmlCurrency object, so coins set on it below still appear in
			// the saved config.
			xmlConfig.setCurrencies(Arrays.asList(xmlCurrency));
			// accepted coins
			for(JRadioButton rb : rbCoins.get(c)) {
				if(rb.isSelected()) {
					xmlCurrency.setCoins(Arrays.asList(rb.getText()));
					// The ButtonGroup already guarantees at most one selected button, so the first
					// hit is the choice.
					break;
				}
			}
			// Thrown after the serial settings and currency have already been written into
			// xmlConfig, so the object is partly updated.
			if(xmlCurrency.getCoins() == null || xmlCurrency.getCoins().isEmpty())
				throw new ConfigurationException(Configurator.getString("msg.no_accepted_coins"));
		}
		
		@Override
		public void applyDetectedSettings(Object config) {
			serialPanel.applyDetectedSettings(config);			
		}
	}

	/**
	 * Drains bytes already waiting so a stale reply is not read as the answer to the next command.
	 */
	private void readJunk(InputStream is) throws IOException {
		if(is.available() > 0) {
			byte[] junk = new byte[is.available()];
			is.read(junk);
			logger.trace("STOD -> (junk) {}", createDumpString(junk));			
		}
	}

	private void sendCommand(OutputStream os, byte[] cmd) throws IOException {
		logger.trace("STOD <- {}", createDumpString(cmd));
		os.write(cmd);
	}
	
	/**
	 * Frame is 'A','J','C' plus the count as one byte, so only 0 to 255 fit; dispense caps the
	 * count at 255 and uses 0 to stop the motor.
	 */
	private void sendDispense(OutputStream os, int count) throws IOException {
		final byte[] CMD = {(byte)'A', (byte)'J', (byte)'C', (byte)count};
		sendCommand(os, CMD);
	}

	/**
	 * value is not used; only the coin count is sent. Example: count 300 is capped to 255, and if
	 * the hopper reports 5 left when polling ends, 250 is returned and the state becomes empty.
	 */
	@Override
	public int dispense(BigDecimal value, int count) {
		int nToDispense = Math.min(count, 255);
		
		InputStream is;
		OutputStream os;
		try {
			is = port.getInputStream();
			os = port.getOutputStream();
		} catch (IOException e) {
			logger.warn("Port I/O exception", e);
			return 0;
		}
		
		try {
			readJunk(is);
			sendDispense(os, nToDispense);
			// Failures while starting are only logged; polling still runs and decides the result
			// from the reported count.
			readResponse(is); // discard
		} catch (IOException e) {
			logger.warn("Error sending command to hopper", e);
		}
		
		// Starting at the requested count means a first poll reporting the same number does not
		// reset the stall timer.
		int nLeft = nToDispense;
		long timeLeftChanged = System.currentTimeMillis();
		// poll until all coins are out or the count stops changing for 7 seconds
		try {
			do {
				Thread.sleep(100);
				try {
					readJunk(is);
					// Status query; a reply longer than 2 bytes carries the remaining coin count
					// in its first byte.
					final byte[] CMD = {(byte)'A', (byte)'L'};
					sendCommand(os, CMD);
					byte[] response = readResponse(is);
					if(response.length > 2) {
						// Masking reads the byte as unsigned, giving 0 to 255.
						int left = response[0] & 0xff;
						// The 7-second timer restarts only when the count moves; e.g. if the count
						// stays at 12 for more than 7000 ms, polling ends with 12 still owed.
						if(left != nLeft) {
							timeLeftChanged = System.currentTimeMillis();
							nLeft = left;
						}
					}
				} catch (IOException e) {
					// A failed poll waits an extra 500 ms but does not reset the timer, so
					// repeated failures still end the loop after about 7 seconds.
					Thread.sleep(500);
				}
			} while(System.currentTimeMillis() - timeLeftChanged <= 7000 && nLeft > 0);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the stop command below is still sent and the count
			// reached so far is returned.
			Thread.currentThread().interrupt();
		}
		
		// Nothing here sets the state back to ready after a full dispense.
		if(nLeft > 0) deviceState = State.empty;
		
		// stop dispensing
		try {
			// A count of 0 is sent in every case, after success too, so the hopper never keeps
			// running after this call.
			sendDispense(os, 0);
			readResponse(is); // discard
		} catch (IOException e) {
			logger.warn("Error stopping hopper!", e);
		}
		return nToDispense - nLeft;
	}

	@Override
	public boolean detectDevice(SerialPort port) {
		try {
			port.enableReceiveTimeout(250);
			port.setRTS(true);
			port.setDTR(true);
			
			InputStream is = port.getInputStream();
			OutputStream os = port.getOutputStream();

			// discard all junk
			readJunk(is); 
			
			// request device info
			sendCommand(os, ("AI").getBytes("ASCII"));
			
			byte[] response = readResponse(is);
			
			// Replies shorter than 4 bytes or not starting with "ALFA" reject the port.
			if(response.length < 4 || !new String(response, ASCII).startsWith("ALFA")) return false;
			
			// The whole reply, decoded with the platform default charset, becomes the name shown
			// by getModelName.
			deviceName = new String(response);
		} catch (IOException | UnsupportedCommOperationException e) {
			logger.info("Error checking hopper", e);
			return false;
		}
		deviceState = State.ready;
		return true;
	}

	/**
	 * Collects bytes until read returns -1, which the code treats as the serial receive timeout
	 * ending a reply.
	 */
	private byte[] readResponse(InputStream is) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		while(true) {
			int b = is.read();
			if(b == -1) break;
			buf.write(b);
		}
		// An empty reply is reported as EOFException, an IOException, so callers handle it like
		// any other port failure.
		if(buf.size() == 0) {
			// serial timeout
			throw new EOFException("Device read timed out");
		}
		logger.trace("STOD -> {}", createDumpString(buf.toByteArray()));
		return buf.toByteArray();
	}
}
