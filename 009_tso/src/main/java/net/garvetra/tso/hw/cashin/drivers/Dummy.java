/*
 * Simulates a RUB bill acceptor as a small always-on-top Swing window: one button per configured
 * bill of every currency, plus a CST toggle for the cassette. open and close show and hide the
 * window. A button press credits that amount to the listener given by setListener, and may also
 * report the note as stored for payout. payout, reset and the other device calls succeed without
 * acting. DummyPanel edits the first currency's accepted bills and one recycled denomination, and
 * saveChanges writes them back to the XmlCashIn config.
 */
package net.garvetra.tso.hw.cashin.drivers;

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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCashCurrency;
import net.garvetra.tso.config.jaxb.main.XmlCashIn;
import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.cashin.CashInDriver;

public class Dummy extends JFrame implements CashInDriver, ActionListener, CashInDriver.NoteRecyclable {

	private static final long serialVersionUID = 1L;
	/**
	 * actionPerformed uses this without a null check, so setListener must be called before the
	 * first button press.
	 */
	private CashInController listener;
	/**
	 * Returned by getDeviceState; only the CST toggle changes it.
	 */
	private State state = State.ready;
	/**
	 * This fixed list is what the config panel offers as check boxes and recycling choices, in
	 * this order; the combo box holds them at indices 1 to 7.
	 */
	private String[] rubDenominations = {"5", "10", "50", "100", "500", "1000", "5000"};
	private XmlCashIn settings;
	
	public Dummy(XmlCashIn settings) {
		this.settings = settings;
		setLayout(new GridLayout(4,3));		
		setAlwaysOnTop(true);
		// With null settings or no currencies the window holds only the CST toggle. Otherwise
		// buttons for every currency's bills are added in list order, each carrying its
		// denomination text as the action command that actionPerformed parses.
		if (settings != null && settings.getCurrencies() != null)
    		for (XmlCashCurrency c: settings.getCurrencies()) {
    			for (String bill: c.getBills()) {
    				JButton b = new JButton(bill);
    				b.addActionListener(this);
    				b.setActionCommand(bill);
    				add(b);
    			}
    		}
		
		JToggleButton cassete = new JToggleButton("CST");
		add(cassete);
		// When the toggle is selected the cassette is reported removed; deselecting it returns the
		// state to ready.
		cassete.addActionListener(e -> state = cassete.isSelected() ? State.cassete_removed : State.ready);
		
		// pack() then resizes the frame to its preferred size, so only the position (10, 100) from
		// setBounds stays in effect.
		setBounds(10,100,100,130);
		pack();
	}
	
	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public void setListener(CashInController listener) {
		this.listener = listener;
	}

	@Override
	public int payout(BigDecimal value, int count) {
		return count;
	}

	@Override
	public void moveNotesToCashBox() {
	}

	@Override
	public void enableCashInput(boolean enable) {
		
	}

	@Override
	public State getDeviceState() {
		return state;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		// Only shows the window; no device is looked for, so this never throws
		// DeviceNotFoundException.
		setVisible(true);
	}

	@Override
	public void close() {
		setVisible(false);
	}

	@Override
	public boolean reset() {
		return true;
	}

	@Override
	public String getModelName() {
		return "Test";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The action command is the button text, e.g. "500", which becomes BigDecimal 500 and is
		// always credited in RUB.
		listener.cashCredited(Currency.getInstance("RUB"), new BigDecimal(e.getActionCommand()), PayInDeviceType.billValidator);
		// A note of the first currency's recycled denominations is also stored for payout.
		if (settings.getCurrencies().get(0).getRecycled() != null && settings.getCurrencies().get(0).getRecycled().contains(e.getActionCommand()))
			listener.cashStoredInPayout(Currency.getInstance("RUB"), new BigDecimal(e.getActionCommand()), PayoutDeviceType.billValidator);
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DummyPanel();
	}
	
	public class DummyPanel extends DeviceConfigPanel {

		private static final long serialVersionUID = 1L;
		
		private List<JCheckBox> checkBoxes = new ArrayList<>();
		private JComboBox<String> cbRecycling;
		
		public DummyPanel() {
			super(new MigLayout("aligny top, alignx left"));
			
			JPanel billsPanel = new JPanel(new MigLayout("wrap 6"));
			billsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
					Configurator.getString("captions.accepted_bills")+" (RUB)"));
			
			// bills stays null when there are no settings or currencies, which leaves every box
			// unchecked.
			List<String> bills = null;
			if (settings != null && settings.getCurrencies() != null && !settings.getCurrencies().isEmpty()) 
				bills = settings.getCurrencies().get(0).getBills();
			
			// A box is checked when its text equals an entry of the first currency's bills.
			// Configured bills outside this fixed list get no box and are left out on the next
			// save.
			for (String denom : rubDenominations) {
				JCheckBox cb = new JCheckBox(denom);
				billsPanel.add(cb);
				checkBoxes.add(cb);
				if (bills != null) {
					for (String v: bills)
						if (v.equals(denom)) {
							cb.setSelected(true);
							break;
						}
				}
			}
			add(billsPanel, "wrap, growx");
			
			JPanel recyclePanel = new JPanel(new MigLayout());
			recyclePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
					Configurator.getString("captions.notes_recycling")));
			
			// Item 0 is the disabled caption, so index 0 means no recycling and the denominations
			// follow at indices 1 to 7.
			cbRecycling = new JComboBox<>(new String[]{Configurator.getString("captions.notes_recycling_disabled")});
			recyclePanel.add(cbRecycling);
			for (String denom: rubDenominations)
				cbRecycling.addItem(denom);
			// Only the first recycled denomination of the first currency is shown; if the guard
			// fails, the disabled item stays selected.
			if (settings != null && settings.getCurrencies() != null && !settings.getCurrencies().isEmpty() &&
					settings.getCurrencies().get(0).getRecycled() != null && !settings.getCurrencies().get(0).getRecycled().isEmpty())
				cbRecycling.setSelectedItem(settings.getCurrencies().get(0).getRecycled().get(0));
			
			add(recyclePanel, "wrap, growx");
		}

		@Override
		public void applyDetectedSettings(Object config) {}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			XmlCashIn cashSettings = (XmlCashIn)config;
			
			// A fresh currency object is built, and only its code, its bills and possibly its
			// recycled list are set on it.
			XmlCashCurrency currency = new XmlCashCurrency();
			currency.setCode("RUB");
			List<String> bills = new ArrayList<>();
			// Bills are saved in check-box order, e.g. checking 1000 and 100 gives ["100",
			// "1000"].
			for (JCheckBox cb: checkBoxes)
				if (cb.isSelected()) bills.add(cb.getText());
			currency.setBills(bills);
			
			cashSettings.setCapacity(1000);
			cashSettings.setRecycler(30);
			// Replaces every configured currency with this single RUB entry and sets the capacity
			// to 1000 and the recycler's limit to 30 notes, as the NV11 panel does.
			cashSettings.setCurrencies(Arrays.asList(currency));
			// This runs after setCurrencies but still takes effect, because the list holds this
			// same currency object. E.g. choosing 100 (index 4) stores recycled ["100"], while
			// index 0 sets no recycled list.
			if (cbRecycling.getSelectedIndex() > 0) currency.setRecycled(Arrays.asList((String)cbRecycling.getSelectedItem()));
		}
	}
}
