/*
 * Emulates a coin dispenser with no hardware: open and close do nothing, the state is always
 * ready, and dispense only sleeps and reports a capped count. DummyPanel is a configuration form
 * offering one currency and four coin checkboxes. It is prefilled from the first currency in the
 * outer config and writes the selection back as a single currency entry.
 */
package net.garvetra.tso.hw.hopper.drivers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlHopper;
import net.garvetra.tso.config.jaxb.main.XmlHopperCurrency;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.hopper.CoinDispenserDriver;
import net.garvetra.tso.utils.CurrencyWrapper;

public class Dummy implements CoinDispenserDriver {

	/**
	 * Read by DummyPanel to prefill its controls.
	 */
	private XmlHopper config;

	public Dummy(XmlHopper config) {
		this.config = config;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DummyPanel();
	}

	@Override
	public String getModelName() {
		return "Coin dispenser emulation";
	}

	@Override
	public int dispense(BigDecimal value, int count) {
		Main.logger.info("Emulating dispensing {} of {}", count, value);
		try {
			// Sleeps 10 ms per coin, for example 30 ms for 3 coins.
			Thread.sleep(count * 10);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		// A request for 3 returns 3; a request for 8 returns 5.
		return Math.min(count, 5); //не более 5 монет
	}

	@Override
	public void open() throws DeviceNotFoundException {
		
	}

	@Override
	public State getDeviceState() {
		return State.ready;
	}
	
	@Override
	public void close() {
		
	}

	/**
	 * An inner, non-static class, so it needs a Dummy instance and reads that instance's config.
	 */
	public class DummyPanel extends DeviceConfigPanel {
		private JComboBox<CurrencyWrapper> cbCurrency;
		private List<JCheckBox> cbCoins = new ArrayList<JCheckBox>();

		public DummyPanel() {
			super(new MigLayout());

			JPanel panelCoin = new JPanel(new MigLayout(""));
			panelCoin.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.hopper.coins")));
			panelCoin.add(new JLabel(Configurator.getString("captions.hopper.currency")), "wrap");
			List<CurrencyWrapper> wrappers = new ArrayList<CurrencyWrapper>();
			// RUB is the only currency on offer.
			wrappers.add(new CurrencyWrapper(Currency.getInstance("RUB")));
			cbCurrency = new JComboBox<CurrencyWrapper>(wrappers.toArray(new CurrencyWrapper[0]));
			panelCoin.add(cbCurrency, "wrap");
			
			panelCoin.add(new JLabel(Configurator.getString("captions.hopper.value")), "wrap");
			JPanel panelCoinValues = new JPanel(new MigLayout("gapx 10"));
			panelCoin.add(panelCoinValues);
			// The checkbox labels are the exact strings matched against saved coins and saved
			// back, so a stored "5.00" would not tick the "5" box.
			for (String v : new String[] { "1", "2", "5", "10" }) {
				JCheckBox cb = new JCheckBox(v);
				cbCoins.add(cb);
				panelCoinValues.add(cb, "");
			}
			add(panelCoin);

			if (config != null && config.getCurrencies() != null && !config.getCurrencies().isEmpty() ) {
				// Round-trips the code through Currency; an unknown code throws
				// IllegalArgumentException.
				String savedCode = Currency.getInstance(config.getCurrencies().get(0).getCode()).getCurrencyCode();
				for (int i = 0; i < cbCurrency.getItemCount(); i++) {
					if (savedCode.equals(cbCurrency.getItemAt(i).getCurrencyCode())) {
						cbCurrency.setSelectedIndex(i);
						break;
					}
				}
				// With no saved coins the constructor ends here and every box stays unchecked.
				if (config.getCurrencies().get(0).getCoins() == null ||  config.getCurrencies().get(0).getCoins().isEmpty())
					return;
				HashSet<String> coins = new HashSet<String>(config.getCurrencies().get(0).getCoins());
				for (JCheckBox cb : cbCoins) {
					cb.setSelected(coins.contains(cb.getText()));
				}
			}
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// Replaces the whole currency list with one entry, dropping any others.
			XmlHopper xmlConfig = (XmlHopper) config;
			XmlHopperCurrency xmlCurrency = new XmlHopperCurrency();
			xmlConfig.setCurrencies(Arrays.asList(xmlCurrency));
			xmlCurrency.setCode(((CurrencyWrapper) cbCurrency.getSelectedItem()).getCurrencyCode());

			List<String> coins = new ArrayList<String>();

			// Coins are saved in checkbox order 1, 2, 5, 10; an empty selection saves an empty
			// list, not null.
			for (JCheckBox cb : cbCoins) {
				if (cb.isSelected())
					coins.add(cb.getText());
			}
			xmlCurrency.setCoins(coins);
		}

		/**
		 * Does nothing; the emulator has no detected settings to apply.
		 */
		@Override
		public void applyDetectedSettings(Object config) {
		
		}

	}
}
