/*
 * Emulates a coin dispenser so the hopper can run without hardware. Opening and closing do
 * nothing, the state is always ready, and dispensing only logs, waits and reports a capped count.
 * Its inner panel edits the hopper settings by offering the known coin currencies and four fixed
 * coin values. It pre-fills them from the first currency entry of the settings the driver was
 * built with, and saveChanges writes the choices back as a single currency entry.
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
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.utils.CurrencyWrapper;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.hopper.CoinDispenserDriver;

public class Dummy implements CoinDispenserDriver {

	private XmlHopper config;
	
	public Dummy(XmlHopper config) {
		this.config = config;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DummyPanel();
	}

	@Override
	public boolean isSystemCompatible(String osName, String osArch) {
		return true;
	}

	@Override
	public String getModelName() {
		return "Coin dispenser emulation";
	}

	@Override
	public void open() throws DeviceNotFoundException {
	}

	@Override
	public int dispense(BigDecimal value, int count) {
		Main.logger.info("Emulating dispensing {} of {}", count, value);
		try {
			// Simulates the delay at 10 ms per coin, e.g. 8 coins wait 80 ms. An interrupt cuts
			// the wait short and restores the flag.
			Thread.sleep(count*10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Reports at most five coins, so a request for 8 returns 5 and callers see a partial
		// payout.
		return Math.min(count, 5);
	}

	@Override
	public void close() {
	}

	@Override
	public State getDeviceState() {
		return State.ready;
	}

	
	
	public class DummyPanel extends DeviceConfigPanel {

		private static final long serialVersionUID = 1L;
		private JComboBox<CurrencyWrapper> cbCurrency;
		private List<JCheckBox> cbCoins;

		public DummyPanel() {
			super(new MigLayout());
			cbCoins = new ArrayList<JCheckBox>();
			JPanel panelCoin = new JPanel(new MigLayout(""));
			panelCoin.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.hopper.coins")));
			panelCoin.add(new JLabel(Configurator.getString("captions.hopper.currency")), "wrap");
			cbCurrency = new JComboBox<>();
			for(Currency c : CurrencyManager.getKnownCoinCurrencies()) cbCurrency.addItem(new CurrencyWrapper(c));
			panelCoin.add(cbCurrency, "wrap");
			panelCoin.add(new JLabel(Configurator.getString("captions.hopper.value")), "wrap");
			JPanel panelCoinValues = new JPanel(new MigLayout("gapx 10"));
			panelCoin.add(panelCoinValues);
			// These fixed labels are the texts that get saved and compared with the configured
			// coin strings.
			for(String v : new String[] {"1", "2", "5", "10"}) {
				JCheckBox cb = new JCheckBox(v);
				cbCoins.add(cb);
				panelCoinValues.add(cb, "");
			}
			add(panelCoin);
			// Pre-fill reads only the first currency entry. The currency is chosen by JComboBox's
			// equality lookup against the wrappers added above.
			if(Dummy.this.config != null && Dummy.this.config.getCurrencies() != null && !Dummy.this.config.getCurrencies().isEmpty()) {
				cbCurrency.setSelectedItem(new CurrencyWrapper(Currency.getInstance(Dummy.this.config.getCurrencies().get(0).getCode())));
				if(Dummy.this.config.getCurrencies().get(0).getCoins() != null && !Dummy.this.config.getCurrencies().get(0).getCoins().isEmpty()) {
					// Matching is by exact text, so a configured "1.00" does not tick the "1" box.
					// Boxes whose text is not in the set are cleared.
					HashSet<String> coins = new HashSet<>(Dummy.this.config.getCurrencies().get(0).getCoins());
					for(JCheckBox cb : cbCoins) {
						cb.setSelected(coins.contains(cb.getText()));
					}
				}
			}
		}

		@Override
		public void applyDetectedSettings(Object config) {
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			XmlHopper xmlConfig = (XmlHopper) config;
			XmlHopperCurrency xmlCurrency = new XmlHopperCurrency();
			// Replaces any existing currency entries with this one; the list from Arrays.asList is
			// fixed-size.
			xmlConfig.setCurrencies(Arrays.asList(xmlCurrency));
			xmlCurrency.setCode(((CurrencyWrapper)cbCurrency.getSelectedItem()).getCurrencyCode());
			List<String> coins = new ArrayList<>();
			for(JCheckBox cb : cbCoins) {
				// Saved coins keep the box order 1, 2, 5, 10. If no box is ticked, an empty list
				// is saved.
				if(cb.isSelected()) coins.add(cb.getText());
			}
			xmlCurrency.setCoins(coins);
		}
		
	}

}
