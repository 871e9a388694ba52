/*
 * Headless cash-in driver, reporting model PromoCashin, that handles no real notes: it opens no
 * window, open and close only log, payout and reset report success, and the state stays ready.
 * actionPerformed credits the amount in an event's action command, in RUB, to the listener given
 * by setListener. Its config panel has no controls; saving writes a fixed RUB setup that accepts
 * all seven denominations.
 */
package net.garvetra.tso.hw.cashin.drivers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCashCurrency;
import net.garvetra.tso.config.jaxb.main.XmlCashIn;
import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.cashin.CashInDriver;

public class DummyPromo implements CashInDriver, ActionListener, CashInDriver.NoteRecyclable {

	private CashInController listener;
	/**
	 * Nothing in this class reassigns it, so getDeviceState always returns ready.
	 */
	private State state = State.ready;
	private String[] rubDenominations = {"5", "10", "50", "100", "500", "1000", "5000"};

	/**
	 * The settings argument is ignored and nothing is stored.
	 */
	public DummyPromo(XmlCashIn settings) {}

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
		// Dispenses nothing and returns the requested count unchanged.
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
		Main.logger.debug("Promo Cashin open");
	}

	@Override
	public void close() {
		Main.logger.debug("Promo Cashin close");
	}

	@Override
	public boolean reset() {
		return true;
	}

	@Override
	public String getModelName() {
		return "PromoCashin";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Parses the action command as the amount, e.g. "100" credits 100 RUB. The listener must
		// be set first, since it is used without a null check.
		listener.cashCredited(Currency.getInstance("RUB"), new BigDecimal(e.getActionCommand()), PayInDeviceType.billValidator);
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DummyPanel();
	}
	
	public class DummyPanel extends DeviceConfigPanel {

		private static final long serialVersionUID = 1L;
		
		public DummyPanel() {
			super(new MigLayout("aligny top, alignx left"));
		}

		@Override
		public void applyDetectedSettings(Object config) {}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// Any config object other than an XmlCashIn raises ClassCastException here.
			XmlCashIn cashSettings = (XmlCashIn)config;
			
			XmlCashCurrency currency = new XmlCashCurrency();
			currency.setCode("RUB");
			List<String> bills = new ArrayList<>();
			// Every denomination is accepted, whatever was configured before.
			for (String b: rubDenominations)
				bills.add(b);
				
			currency.setBills(bills);
			
			cashSettings.setCapacity(1000);
			// Replaces all configured currencies with this one RUB entry; unlike the Dummy panel,
			// it writes no recycled denomination and no recycler limit.
			cashSettings.setCurrencies(Arrays.asList(currency));
		}
	}
}
