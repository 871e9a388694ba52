/*
 * Plugs a coin dispenser into the application as a MoneyDispenser module. preStartModule must run
 * first, because it fetches the services that startModule uses. In kiosk mode with a hopper
 * configured, startModule parses coin values from the first configured currency, loads a driver
 * class by name through reflection, opens it, and starts a Watcher thread. The Watcher polls the
 * driver every 5 seconds into the shared volatile currentState, and dispense checks that state
 * before it delegates to the driver. stopModule interrupts the Watcher, waits up to 5 seconds, and
 * closes the driver.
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
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.MoneyDispenser;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.dto.PayoutDeviceType;

public class HopperManager implements AppModule, MoneyDispenser {

	private ProgressWindow progress;

	private PosConfiguration config;

	private CoinDispenserDriver driver;

	private TerminalDatabase database;

	private XmlHopper xmlHopper;

	private ServerNotificator notificator;

	private Watcher watcher;

	/**
	 * Written by the Watcher thread and read by callers of dispense, hence volatile; it starts as
	 * ready, so dispensing is allowed before the first poll 5 seconds in.
	 */
	volatile CoinDispenserDriver.State currentState = CoinDispenserDriver.State.ready;

	/**
	 * Holds values scaled to the currency's default fraction digits.
	 */
	private ArrayList<BigDecimal> coinValues;
	private Currency currency;
	
	@Override
	public void preStartModule() {
		progress = Main.findService(ProgressWindow.class);
		notificator = Main.findService(ServerNotificator.class);
		config = Main.findService(PosConfiguration.class);
		progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
		xmlHopper = config.getHopper();
		// Always created, even when no driver is loaded; getPayOutValues still returns null in
		// that case.
		coinValues = new ArrayList<BigDecimal>();
		if (xmlHopper != null && config.getRunMode() == XmlRunMode.kiosk) {
			progress.setProgressText("Инициализирую устройство выдачи монет...");

			// With no coin list for the first currency, startModule returns with driver still
			// null, so the module reports not installed.
			if (xmlHopper == null || xmlHopper.getCurrencies()==null || xmlHopper.getCurrencies().isEmpty() || xmlHopper.getCurrencies().get(0).getCoins() == null) {
				Main.logger.warn("No coin values specified for hopper.");
				return;
			}

			currency = Currency.getInstance(xmlHopper.getCurrencies().get(0).getCode());

			for (String coin : xmlHopper.getCurrencies().get(0).getCoins()) {
				// setScale without a rounding mode pads, for example "5" with RUB (2 digits)
				// becomes 5.00, but it throws ArithmeticException if the configured value has more
				// fraction digits than the currency allows.
				BigDecimal v = new BigDecimal(coin).setScale(currency.getDefaultFractionDigits());
				coinValues.add(v);
			}

			try {
				// The configured name is relative to the drivers package, for example "Dummy"; the
				// class needs a public constructor taking XmlHopper.
				Class<CoinDispenserDriver> driverClass = (Class<CoinDispenserDriver>) Class.forName("net.garvetra.tso.hw.hopper.drivers." + xmlHopper.getDriverClassName());
				driver = driverClass.getConstructor(XmlHopper.class).newInstance(xmlHopper);
				driver.open();
				
				// The Watcher is only started after open succeeds, so it always has a driver to
				// poll.
				watcher = new Watcher();
				watcher.start();
			} catch (ClassNotFoundException cnfe) {
				Main.logger.warn("Cash in validator driver {} not found", xmlHopper.getDriverClassName());
				driver = null;				
			} catch (Exception e) {
				Main.logger.warn("Error initializing cash in validator device", e);
				driver = null;
			}
			if (driver == null) {
			}
		}
	}

	@Override
	public void stopModule() {
		if (watcher != null && watcher.isAlive()) {
			// The interrupt wakes the Watcher out of sleep; join waits at most 5 seconds before
			// the driver is closed.
			watcher.interrupt();
			try {
				watcher.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			watcher = null;
		}
		if (driver != null) {
			driver.close();
		}
	}

	@Override
	public PayoutDeviceType getPayoutDeviceType() {
		return PayoutDeviceType.hopper;
	}

	@Override
	public List<BigDecimal> getPayOutValues() {
		if (driver == null)
			return null;
		return coinValues;
	}

	@Override
	public int dispense(BigDecimal value, int count) {
		// Uses the cached state, which can lag the device by up to one 5-second poll; refusing
		// returns 0 coins.
		if (currentState != CoinDispenserDriver.State.ready) {
			Main.logger.warn("Cannot dispence {} coins of {} - hopper is in {} state", count, value, currentState);
			return 0;
		}
		return driver.dispense(value, count);
	}
	
	@Override
	public String getName() {
		if (driver == null)
			return null;
		return driver.getModelName();
	}

	public boolean isInstalled() {
		return driver != null;
	}
	
	/**
	 * Queries the driver directly rather than the Watcher's cached value.
	 */
	public CoinDispenserDriver.State getState() {
		if (driver == null) {
			return CoinDispenserDriver.State.not_connected;
		}
		return driver.getDeviceState();
	}

	@Override
	public Currency getPayOutCurrency() {
		return currency;
	}
	

	private class Watcher extends Thread {
		
		@Override
		public void run() {
			Main.logger.debug("Hopper watcher thread started");
			try {
				// An interrupt during sleep leaves through the InterruptedException, and one
				// arriving between sleeps is caught by the isInterrupted check.
				while (!isInterrupted()) {
					Thread.sleep(5000);
					CoinDispenserDriver.State newState = driver.getDeviceState();
					if (newState != currentState) {
						Main.logger.info("Coin dispenser state changed from {} to {}", currentState, newState);
						currentState = newState;
					}
				}
			} catch (InterruptedException e) {
			}
			Main.logger.debug("Hopper watcher thread stopped");
		}

	}


}
