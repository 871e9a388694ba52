/*
 * Runs the coin hopper as an application module and money dispenser. At start it reads the hopper
 * settings, turns the first configured currency's coin strings into scaled amounts, loads a driver
 * class by name, opens it and starts a thread that polls the device. That thread copies each
 * polled state into currentState, and dispense checks that state before handing the request to the
 * driver. If the hopper is disabled, the setup is not self-service, or the driver fails to load,
 * driver stays null and the query methods report null or not_connected.
 */
package net.garvetra.tso.hw.hopper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlHopper;
import net.garvetra.tso.config.jaxb.main.XmlHopperCurrency;
import net.garvetra.tso.core.MoneyDispenser;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.StopperModule;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.ui.annotations.UiAutowire;

@StopperModule(isStopper = false)
public class HopperManager implements AppModule, MoneyDispenser {

	@UiAutowire private ProgressWindow progress;
	@UiAutowire private PosConfiguration config;

	private CoinDispenserDriver driver;
	private XmlHopper xmlHopper;
	private Watcher watcher;
	volatile CoinDispenserDriver.State currentState = CoinDispenserDriver.State.ready;
	private ArrayList<BigDecimal> coinValues;
	private Currency currency;

	@Override
	public void preStartModule() {
		progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
		xmlHopper = config.getHopper();
		// Created before the checks, so it exists but stays empty when the hopper is disabled or
		// has no coins configured.
		coinValues = new ArrayList<BigDecimal>();
		if(xmlHopper != null && xmlHopper.isEnabled() && config.isYourselfService()) {
			progress.setProgressText(this, TextResources.getString("progress.init_hopper"));
			if(xmlHopper == null || xmlHopper.getCurrencies() == null || xmlHopper.getCurrencies().isEmpty() || xmlHopper.getCurrencies().get(0).getCoins() == null) {
				Main.logger.warn("No coin values specified for hopper.");
				return;
			}
			// Only the first currency entry is used; its code must be an ISO 4217 code or
			// Currency.getInstance throws.
			currency = Currency.getInstance(xmlHopper.getCurrencies().get(0).getCode());
			for(String coin : xmlHopper.getCurrencies().get(0).getCoins()) {
				// Each coin is scaled to the currency's fraction digits, e.g. "2" with two digits
				// becomes 2.00. A string with more decimals than that makes setScale throw
				// ArithmeticException, and that happens outside the try below.
				BigDecimal v = new BigDecimal(coin).setScale(currency.getDefaultFractionDigits());
				coinValues.add(v);
			}
			try {
				@SuppressWarnings("unchecked")
				Class<CoinDispenserDriver> driverClass = (Class<CoinDispenserDriver>) Class.forName("net.garvetra.tso.hw.hopper.drivers." + xmlHopper.getDriverClassName());
				driver = driverClass.getConstructor(XmlHopper.class).newInstance(xmlHopper);
				// Opened before the watcher starts, because the watcher polls this driver.
				driver.open();
				watcher = new Watcher();
				watcher.start();
			} catch(ClassNotFoundException e) {
				Main.logger.warn("Cash in validator driver {} not found", xmlHopper.getDriverClassName());
				// Any load or open failure leaves driver null, which the query methods treat as no
				// device.
				driver = null;
			} catch (Exception e) {
				Main.logger.warn("Error initializing cash in validator device", e);
				driver = null;
			}
			if(driver == null) {
			}
		}
	}


	@Override
	public void stopModule() {
		if(watcher != null && watcher.isAlive()) {
			watcher.interrupt();
			try {
				// Waits at most five seconds; if this thread is interrupted meanwhile, its
				// interrupt flag is restored.
				watcher.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			watcher = null;
		}
		if(driver != null) driver.close();
	}

	@Override
	public PayoutDeviceType getPayoutDeviceType() {
		return PayoutDeviceType.hopper;
	}

	@Override
	public List<BigDecimal> getPayOutValues() {
		// Returns the same list object built in startModule, not a copy.
		if(driver == null) return null;
		return coinValues;
	}

	@Override
	public int dispense(BigDecimal value, int count) {
		// currentState is refreshed only by the watcher every five seconds. Until its first poll
		// it holds its initial ready value.
		if(currentState != CoinDispenserDriver.State.ready) {
			Main.logger.warn("Cannot dispence {} coins of {} - hopper is in {} state", count, value, currentState);
			return 0;
		}
		// Returns the count the driver reports as dispensed, which may be below count.
		return driver.dispense(value, count);
	}

	@Override
	public String getName() {
		if(driver == null) return null;
		return driver.getModelName();
	}

	/**
	 * Reflects configuration only, not whether the driver loaded.
	 */
	public boolean isInstalled() {
		return xmlHopper != null && xmlHopper.isEnabled();
	}

	public CoinDispenserDriver.State getState() {
		// Asks the driver directly instead of reading the watcher's cached state.
		if(driver == null) return CoinDispenserDriver.State.not_connected;
		return driver.getDeviceState();
	}

	/** Polls the driver state every few seconds once the application has started. */
	private class Watcher extends Thread {
		@Override
		public void run() {
			// Checks once a second until application start-up ends; an interrupt in this phase
			// ends the thread before any polling.
			while(Main.isStarting()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
			Main.logger.debug("Hopper watcher thread started");
			try {
				// An interrupt from stopModule usually arrives during sleep and leaves through the
				// catch; either way the stop message is logged.
				while(!isInterrupted()) {
					Thread.sleep(5000);
					CoinDispenserDriver.State newState = driver.getDeviceState();
					if(newState != currentState) {
						Main.logger.info("Coin dispenser state changed from {} to {}", currentState, newState);
						currentState = newState;
					}
				}
			} catch (InterruptedException e) {
			}
			Main.logger.debug("Hopper watcher thread stopped");
		}
	}

	@Override
	public Currency getPayOutCurrency() {
		return currency;
	}

}
