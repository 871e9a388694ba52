/*
 * Emulates a coin acceptor with a Swing window that shows one button per configured coin, and each
 * click reports a credit to the controller given through setListener. When the configured capacity
 * is zero, each credited coin is also reported as stored in a hopper. The nested config panel
 * offers fixed ruble denominations as check boxes, ticks those found in the first configured
 * currency, and on save writes back a single RUB entry.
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
import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlCoinsCurrency;
import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.cashin.CashInDriver;
import net.garvetra.tso.hw.coinacceptor.CoinAcceptorDriver;

public class Dummy extends JFrame implements CoinAcceptorDriver, ActionListener {
	private XmlCoinAcceptor settings;
	private CashInController controller;
	private String[] rubDenominations = new String[] {"1", "2", "5", "10"};

	public Dummy(XmlCoinAcceptor settings) {
		this.settings = settings;

		// With the row count fixed at two, the number of columns follows the button count, so six
		// coins give two rows of three.
		this.setLayout(new GridLayout(2, 2));
		if (settings != null && settings.getCurrencies() != null) {
			for (XmlCoinsCurrency c : settings.getCurrencies()) {
				if (c.getCoins() != null) {
					for (String coin : c.getCoins()) {
						JButton b = new JButton(coin);
						b.addActionListener(this);
						// The coin text becomes the action command, which actionPerformed parses
						// as the credited amount.
						b.setActionCommand(coin);
						add(b);
					}
				}
			}
		}
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Currency c = Currency.getInstance("RUB");
		// The currency is always RUB, whatever code is configured, and the amount is scaled to its
		// fraction digits, so "5" becomes 5.00.
		BigDecimal amount = new BigDecimal(e.getActionCommand()).setScale(c.getDefaultFractionDigits());
		// The controller is only assigned in setListener, so that call must come before any click.
		controller.cashCredited(c, amount, PayInDeviceType.coinAcceptor);
		// A capacity of zero also reports the same coin as stored in the hopper.
		if (settings.getCapacity() == 0) {
			controller.cashStoredInPayout(c, amount, PayoutDeviceType.hopper);
		}
	}

	@Override
	public void setListener(CashInController controller) {
		this.controller = controller;
	}

	@Override
	public void open() throws DeviceNotFoundException {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean reset() {
		return true;
	}

	@Override
	public void enableCashInput(boolean enable) {
		// Cash input is switched on and off by showing and hiding the window.
		setVisible(enable);
	}

	@Override
	public CashInDriver.State getDeviceState() {
		return CashInDriver.State.ready;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DummyPanel();
	}

	@Override
	public String getModelName() {
		return "Coin acceptor emulation";
	}

	public class DummyPanel extends DeviceConfigPanel {
		private List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();

		public DummyPanel() {
			super(new MigLayout());
			JPanel coinsPanel = new JPanel(new MigLayout("wrap 6"));
			coinsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.accepted_coins") + " (RUB)"));
			List<String> bills = null;
			if (settings != null && settings.getCurrencies() != null && !settings.getCurrencies().isEmpty()) {
				// Only the first configured currency is read.
				bills = settings.getCurrencies().get(0).getCoins();
			}
			for (String denom : rubDenominations) {
				JCheckBox cb = new JCheckBox(denom);
				coinsPanel.add(cb);
				checkBoxes.add(cb);
				if (bills != null) {
					for (String v : bills) {
						// compareTo ignores scale, so "5" and "5.00" count as the same
						// denomination.
						if (new BigDecimal(v).compareTo(new BigDecimal(denom)) == 0) {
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
			XmlCoinAcceptor coinsSettings = (XmlCoinAcceptor) config;
			XmlCoinsCurrency currency = new XmlCoinsCurrency();
			currency.setCode("RUB");
			List<String> coins = new ArrayList<String>();
			for (JCheckBox cb : checkBoxes) {
				if (cb.isSelected()) {
					coins.add(cb.getText());
				}
			}
			currency.setCoins(coins);
			// Any other configured currencies are replaced, and the coins keep the order of
			// rubDenominations.
			coinsSettings.setCurrencies(Arrays.asList(currency));
		}

		@Override
		public void applyDetectedSettings(Object config) {
		}

	}

}
