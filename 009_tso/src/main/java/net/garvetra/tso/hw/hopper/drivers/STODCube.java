/*
 * Drives a coin hopper over a serial line and supplies its settings panel. detectDevice sends the
 * text query "AI" and accepts the port only if the reply starts with "ALFA", marking the device
 * ready. dispense sends a count command, then polls the remaining count every 100 ms until it
 * reaches zero or stops changing for 7 s, sends a zero count to stop, and returns how many coins
 * were paid. Replies are read byte by byte until a read returns -1, so reply framing depends on
 * the 250 ms receive timeout set during detection. deviceState is shared: detection sets it to
 * ready, and a short dispense sets it to empty.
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
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlHopper;
import net.garvetra.tso.config.jaxb.main.XmlHopperCurrency;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.utils.CurrencyWrapper;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.hopper.CoinDispenserDriver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STODCube extends SerialDevice implements CoinDispenserDriver {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	private Charset ASCII = Charset.forName("ASCII");
	private XmlHopper config;
	/**
	 * Only detectDevice sets ready and only dispense sets empty; nothing here returns it to
	 * not_connected.
	 */
	private State deviceState = State.not_connected;
	/**
	 * Holds the whole detection reply and stays null until detection succeeds, so getModelName
	 * shows "null" before then.
	 */
	private String deviceName;
	
	public STODCube(XmlHopper config) {
		// A null config passes null serial settings to the superclass instead of throwing here.
		super(config == null ? null : config.getSerialSettings());
		this.config = config;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new STODPanel(super.getConfigPanel());
	}

	@Override
	protected int[] getCommonBaudRates() {
		return new int[] { 115200, 57600, 38400, 19200, 9600 };
	}
	
	@Override
	protected int[] getCommonDataBits() {
		return new int[] { 8 };
	}
	
	@Override
	protected XmlSerialSettings.Parity[] getCommonParities() {
		return new XmlSerialSettings.Parity[] { XmlSerialSettings.Parity.none };
	}

	@Override
	protected XmlSerialSettings.StopBits[] getCommonStopBits() {
		return new XmlSerialSettings.StopBits[] { XmlSerialSettings.StopBits.one };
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
	 * Drops bytes already buffered, so the next readResponse returns only the reply to the command
	 * sent after it.
	 */
	private void readJunk(InputStream is) throws IOException {
		if (is.available() > 0) {
			byte[] junk = new byte[is.available()];
			is.read(junk);
			logger.trace("STOD -> (junk) {}", SerialDevice.createDumpString(junk));
		}
	}

	private void sendCommand(OutputStream os, byte[] cmd) throws IOException {
		logger.trace("STOD <- {}", SerialDevice.createDumpString(cmd));
		os.write(cmd);
	}

	/**
	 * The count travels as one raw byte after the three letters, and the cast keeps only the low 8
	 * bits, so callers must keep n within 0 to 255.
	 */
	private void sendDispense(OutputStream os, int n) throws IOException {
		byte[] cmd = new byte[] { 'A', 'J', 'C', (byte) n };
		sendCommand(os, cmd);
	}

	@Override
	public int dispense(BigDecimal value, int count) {
		// Caps the request to fit the one-byte count, so a count of 300 dispenses at most 255 and
		// the return value shows the shortfall.
		int nToDispense = Math.min(count, 0xff);
		InputStream is;
		OutputStream os;
		try {
			is = port.getInputStream();
			os = port.getOutputStream();
		} catch (IOException e) {
			logger.warn("Port I/O exception", e);
			return 0;
		}

		// Send dispense command
		try {
			// A failure here is only logged, and polling still runs, so the stop command below is
			// always sent.
			readJunk(is);
			sendDispense(os, nToDispense);
			readResponse(is);
		} catch (IOException e) {
			logger.warn("Error sending command to hopper", e);
		}

		// Wait for finish
		int nLeft = nToDispense;
		// Stall timer: the loop ends when nLeft reaches zero or when the reported count has not
		// changed for more than 7000 ms, so a hopper stuck reporting 3 ends the loop with nLeft at
		// 3.
		long timeLeftChanged = System.currentTimeMillis();
		try { do {
			Thread.sleep(100);
			try {
				readJunk(is);
				byte[] cmd = new byte[] { 'A', 'L' };
				sendCommand(os, cmd);
				byte[] response = readResponse(is);
				// Replies of two bytes or fewer are ignored, and the first byte is read unsigned
				// as the number of coins still to pay.
				if (response.length > 2) {
					int n = response[0] & 0xff;
					if (n != nLeft) {
						timeLeftChanged = System.currentTimeMillis();
						nLeft = n;
					}
				}
			} catch (IOException e) {
				// A failed poll waits an extra 500 ms before the next try, and it does not reset
				// the stall timer.
				Thread.sleep(500);
			}
		} while (System.currentTimeMillis() - timeLeftChanged <= 7000 && nLeft > 0);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and falls through, so the hopper is still told to stop.
			Thread.currentThread().interrupt();
		}
		
		// Any coins left unpaid mark the device empty even if the stop below fails.
		if (nLeft > 0) {
			// Didn't have enough coins
			deviceState = State.empty;
		}

		// Stop hopper
		try {
			// A zero count is sent to halt the motor whatever the polling result was.
			sendDispense(os, 0);
			readResponse(is);
		} catch (IOException e) {
			logger.warn("Error stopping hopper!", e);
		}

		// For example, 5 requested with 2 left when the loop ends returns 3.
		return nToDispense - nLeft;
	}

	@Override
	public boolean detectDevice(SerialPort port) {
		try {
			// The timeout makes read return -1 once the device goes quiet, which readResponse
			// treats as the end of a reply.
			port.enableReceiveTimeout(250);
			port.setRTS(true);
			port.setDTR(true);
			InputStream is = port.getInputStream();
			OutputStream os = port.getOutputStream();
			readJunk(is);
			sendCommand(os, "AI".getBytes("ASCII"));
			byte[] response = readResponse(is);
			// The prefix check decodes as ASCII, but deviceName below keeps the whole reply in the
			// platform charset.
			if (response.length < 4 || !new String(response, ASCII).startsWith("ALFA")) {
				return false;
			}
			deviceName = new String(response);
			deviceState = State.ready;
			return true;
		} catch (IOException | UnsupportedCommOperationException e) {
			logger.info("Error checking hopper", e);
			return false;
		}
	}

	/**
	 * Collects bytes until read returns -1. An empty result throws EOFException, so callers see no
	 * reply as an IOException, while any partial reply is returned as is.
	 */
	private byte[] readResponse(InputStream is) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		while (true) {
			int b;
			b = is.read();
			if (b == -1) {
				if (buf.size() == 0) {
					throw new EOFException("Device read timed out");
				}
				logger.trace("STOD -> {}", SerialDevice.createDumpString(buf.toByteArray()));
				return buf.toByteArray();
			}
			buf.write(b);
		}
	}

	/**
	 * Shows one card of coin radio buttons per known currency, switched by the combo box, above
	 * the wrapped serial settings panel.
	 */
	private class STODPanel extends DeviceConfigPanel {
		private static final long serialVersionUID = 1L;

		private JComboBox<CurrencyWrapper> cbCurrency;
		/**
		 * One ButtonGroup per currency, so at most one coin per currency can be selected.
		 */
		private Map<Currency, List<JRadioButton>> rbCoins = new HashMap<>();
		private DeviceConfigPanel serialPanel;
		
		public STODPanel(DeviceConfigPanel serialPanel) {
			super(new MigLayout("ins 0, fillx, gapx 5"));
			this.serialPanel = serialPanel;
			
			add(new JLabel(Configurator.getString("captions.hopper.currency")), "");
			JPanel currencyCardPanel = new JPanel(new CardLayout());
			currencyCardPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
			        Configurator.getString("captions.hopper.coins")));
			add(currencyCardPanel, "spany 2, wrap");
			Vector<CurrencyWrapper> curVector = new Vector<>();
			for (Currency c : CurrencyManager.getKnownCoinCurrencies()) {
    			curVector.add(new CurrencyWrapper(c));
			}
			cbCurrency = new JComboBox<>(curVector);
			add(cbCurrency, "wrap");
			for (Currency c : CurrencyManager.getKnownCoinCurrencies()) {
				JPanel currencyPanel = new JPanel(new MigLayout("wrap 4"));
				ButtonGroup bg = new ButtonGroup();
				List<JRadioButton> buttons = new ArrayList<>();
				rbCoins.put(c, buttons);
				for (BigDecimal v : CurrencyManager.getCoins(c)) {
					JRadioButton rb = new JRadioButton(v.toString());
					currencyPanel.add(rb);
					bg.add(rb);
					buttons.add(rb);
				}
				currencyCardPanel.add(currencyPanel, c.getCurrencyCode());
			}
			
			add(serialPanel, "wrap, spanx 2");
			
			cbCurrency.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						((CardLayout) currencyCardPanel.getLayout()).show(
								currencyCardPanel, 
								((CurrencyWrapper) cbCurrency.getSelectedItem()).getCurrencyCode());
					}
				}
			});
			
			// Restores only the first configured currency and its first coin.
			if (config != null && config.getCurrencies() != null && !config.getCurrencies().isEmpty()) {
				Currency c = Currency.getInstance(config.getCurrencies().get(0).getCode());
				cbCurrency.setSelectedItem(new CurrencyWrapper(c));
				BigDecimal activeValue = null;
        		if (config.getCurrencies().get(0).getCoins() != null && !config.getCurrencies().get(0).getCoins().isEmpty()) {
        			// BigDecimal.equals compares scale, so both sides are set to the currency's
        			// default digits: for a two-digit currency "1" and "1.00" both become 1.00 and
        			// match.
        			activeValue = new BigDecimal(config.getCurrencies().get(0).getCoins().get(0)).setScale(c.getDefaultFractionDigits());
        		}
        		List<JRadioButton> buttons = rbCoins.get(c);
        		if (buttons != null) {
    				for (JRadioButton b : buttons) {
    					BigDecimal v = new BigDecimal(b.getText()).setScale(c.getDefaultFractionDigits());
    					b.setSelected(v.equals(activeValue));
    				}
        		}
			}
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// The currency is checked against the shop currency before anything is written, so a
			// mismatch leaves config untouched.
			if (!((CurrencyWrapper) cbCurrency.getSelectedItem()).getCurrency().getCurrencyCode().equals(ShopConfigPanel.shopCurrency)) {
				throw new ConfigurationException(Configurator.getString("msg.hopper_shop_currency"));
			}
			
			XmlHopper xmlConfig = (XmlHopper) config;

			// Serial settings
			XmlSerialSettings xmlSerial = new XmlSerialSettings();
			serialPanel.saveChanges(xmlSerial);
			xmlConfig.setSerialSettings(xmlSerial);

			// Currency/coins
			XmlHopperCurrency xmlCurrency = new XmlHopperCurrency();
			Currency c = ((CurrencyWrapper) cbCurrency.getSelectedItem()).getCurrency();
			xmlCurrency.setCode(c.getCurrencyCode());
			// Replaces any earlier list with this single currency, whose one coin is saved as the
			// selected button's label text.
			xmlConfig.setCurrencies(Arrays.asList(xmlCurrency));
			for (JRadioButton rb : rbCoins.get(c)) {
				if (rb.isSelected()) {
					xmlCurrency.setCoins(Arrays.asList(rb.getText()));
					break;
				}
			}
			// With no coin selected this throws after the serial settings and currency code have
			// already been written into config.
			if (xmlCurrency.getCoins() == null || xmlCurrency.getCoins().isEmpty()) {
				throw new ConfigurationException(Configurator.getString("msg.no_accepted_coins"));
			}
		}

		@Override
		public void applyDetectedSettings(Object config) {
			serialPanel.applyDetectedSettings(config);
		}
	}
}
