/*
 * Emulates a coin acceptor with a Swing window. The constructor turns each configured coin string
 * into a button whose action command is that string, and actionPerformed reports a click to the
 * controller given by setListener as a credited ruble amount. enableCashInput shows or hides the
 * window, while open and close do nothing and reset, getDeviceState and isSystemCompatible report
 * success. The inner DummyPanel shows fixed ruble denominations as check boxes, pre-ticks those
 * matching the first configured currency, and saveChanges writes the ticked ones back. setListener
 * must be called before any button is clicked, since actionPerformed uses controller directly.
 */
package net.garvetra.tso.hw.coinacceptor.drivers;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlCoinsCurrency;
import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.cashin.CashInDriver;
import net.garvetra.tso.hw.coinacceptor.CoinAcceptorDriver;

/**
 * Dummy coin acceptor driver creates buttons from configuration and passes
 * clicks on them to TSO core as accepted coins.
 */
public class Dummy extends JFrame implements CoinAcceptorDriver, ActionListener {
	private static final long serialVersionUID = 1L;
	private XmlCoinAcceptor settings;
	private CashInController controller;
	/**
	 * Fixed choices offered in the configuration panel, independent of which coins are currently
	 * configured.
	 */
	private String[] rubDenominations = {"1", "2", "5", "10"};

	/**
	 * Create dummy coin acceptor, add buttons for accepted coins
	 * 
	 * @param settings settings
	 */
	public Dummy(XmlCoinAcceptor settings) {
		this.settings = settings;
		setLayout(new GridLayout(2, 2));
		if (null != settings && null != settings.getCurrencies()) 
			for (XmlCoinsCurrency currency : settings.getCurrencies()) 
				if (null != currency.getCoins()) 
					for (String coin : currency.getCoins()) {
						// The coin string doubles as the action command so actionPerformed can
						// parse it back into an amount; a string that is not a decimal number
						// makes that parse throw NumberFormatException.
						final JButton button = new JButton(coin);
						button.addActionListener(this);
						button.setActionCommand(coin);
						add(button);
					}
		// Make window pretty small.
		pack();
	}
	
	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// The currency is always RUB, whichever configured currency the button came from.
		Currency currency = Currency.getInstance("RUB");
		// Scales to the currency's default fraction digits, 2 for RUB, so "5" becomes 5.00;
		// setScale without a rounding mode throws ArithmeticException if more decimals would be
		// dropped, as with "0.505".
		BigDecimal amount = 
			new BigDecimal(event.getActionCommand()).setScale(currency.getDefaultFractionDigits());
		controller.cashCredited(
			currency, amount, PayInDeviceType.coinAcceptor
		);
		// With a capacity of zero, each credited coin is also reported as stored in the hopper
		// payout device.
		if (0 == settings.getCapacity()) {
			controller.cashStoredInPayout(currency, amount, PayoutDeviceType.hopper);
		}
	}

	@Override
	public void setListener(CashInController controller) {
		this.controller = controller;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		// do nothing
	}

	@Override
	public void enableCashInput(boolean active) {
		// Showing the window is what enables input, and hiding it stops further clicks.
		setVisible(active);
	}

	@Override
	public void close() {
		// do nothing
	}

	@Override
	public boolean reset() {
		return true;
	}
	
	@Override
	public CashInDriver.State getDeviceState() {
		return CashInDriver.State.ready;		
	}
	
	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DummyPanel();
	}
	
	/** Configuration panel for Dummy driver. */
	public class DummyPanel extends DeviceConfigPanel {
		private static final long serialVersionUID = 1L;
		private List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
		
		/**
		 * Construct configuration panel for driver.
		 */
		public DummyPanel() {
			super(new MigLayout());
			JPanel coinsPanel = new JPanel(new MigLayout("wrap 6"));
			TitledBorder border = new TitledBorder(new EtchedBorder(), 
					Configurator.getString("captions.accepted_coins") + " (RUB)");
			coinsPanel.setBorder(border);
			// Only the first currency's coins are used for pre-selection; if there are none, every
			// box starts unticked.
			List<String> bills = null;
			if (null != settings && null != settings.getCurrencies() 
					&& !settings.getCurrencies().isEmpty()) {
				bills = settings.getCurrencies().get(0).getCoins();
			}
			for (String denom : rubDenominations) {
				JCheckBox cb = new JCheckBox(denom);
				coinsPanel.add(cb);
				this.checkBoxes.add(cb);
				if (null != bills) {
					for (String coin : bills) {
						// compareTo ignores scale, so a configured "5.00" ticks the "5" box.
						if (0 == 
								new BigDecimal(coin).compareTo(new BigDecimal(denom))) {
							cb.setSelected(true);
							break;
						}
					}
				}
			}
			add(coinsPanel, "wrap, growx");
		}
		
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// Save changes for coins
			XmlCoinAcceptor coinsSettings = (XmlCoinAcceptor)config;
			XmlCoinsCurrency currency = new XmlCoinsCurrency();
			currency.setCode(ShopConfigPanel.shopCurrency);
			List<String> coins = new ArrayList<String>();
			for (JCheckBox cb : this.checkBoxes) 
				if (cb.isSelected())
					coins.add(cb.getText());
			currency.setCoins(coins);
			// Replaces all previously configured currencies with this single one; if nothing is
			// ticked, its coin list is empty.
			coinsSettings.setCurrencies(Arrays.asList(currency));
		}

		@Override
		public void applyDetectedSettings(Object config) {
			// do nothing
		}
	}

	@Override
	public String getModelName() {
		return "Coin acceptor emulation";
	}
}
