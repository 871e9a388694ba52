/*
 * Drives a drink pump. At startup it loads the configured pump driver by class name and opens it.
 * fillSoftDrink pours the volume encoded in an offer id. Pump callbacks go through one proxy
 * listener, which records fill progress and forwards each event on the Swing thread to whichever
 * UI listener is currently set. Cup dispenser calls are passed straight to CupDispenserManager.
 */
package net.garvetra.tso.core;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlSoftDrinks;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.cups.CupDispenseException;
import net.garvetra.tso.hw.cups.CupsDispenser;
import net.garvetra.tso.hw.pump.PumpFiller;
import net.garvetra.tso.hw.pump.PumpFiller.PumpFillerProcessListener;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftDrinksManager implements AppModule {

	private Logger logger = LoggerFactory.getLogger(getClass());
	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private ProgressWindow progress;
	@UiAutowire
	private ShopManager shop;
	@UiAutowire
	private CupDispenserManager cupDispenser;

	private XmlSoftDrinks pumpConfig;
	private PumpFiller pump;
	/**
	 * volatile, so pump callbacks see the latest listener given to setListener, whichever thread
	 * they run on.
	 */
	private volatile PumpFillerProcessListener listener;
	private PumpFillerProcessListener proxyListener;
	/**
	 * Last reported fill percent, written by pump callbacks and read on the Swing thread when a
	 * stop is delivered.
	 */
	private AtomicInteger fillPercents = new AtomicInteger();

	public SoftDrinksManager() {
		proxyListener = new PumpFillerProcessListener() {
			@Override
			public void fillStopped(boolean timeout) {
				// The listener is read once, so the event goes to the same listener even if
				// setListener runs meanwhile. A timeout is reported only below 80 percent: a
				// timeout at 85 percent counts as a completed fill, one at 50 percent as a
				// timeout. The percent is read when the queued task runs, not when the callback
				// arrives.
				final PumpFillerProcessListener currentListener = listener;
				if (currentListener != null) {
					SwingUtilities.invokeLater(() -> {
						currentListener.fillStopped(timeout && fillPercents.get() < 80);
					});
				}
			}

			@Override
			public void fillStarted() {
				final PumpFillerProcessListener currentListener = listener;
				// Reset so progress left from a previous fill cannot hide a timeout in this one.
				fillPercents.set(0);

				if (currentListener != null) {
					SwingUtilities.invokeLater(() -> {
						currentListener.fillStarted();
					});
				}
			}

			@Override
			public void fillProcess(final int percents) {
				final PumpFillerProcessListener currentListener = listener;
				fillPercents.set(percents);

				if (currentListener != null) {
					SwingUtilities.invokeLater(() -> {
						currentListener.fillProcess(percents);
					});
				}
			}
		};
	}

	@Override
	public void preStartModule() {
		// One progress step is reserved here, and startModule consumes it whether or not the pump
		// is enabled.
		progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
		pumpConfig = config.getSoftDrinks();
		if (pumpConfig != null && pumpConfig.isEnabled()) {
			if (progress != null) {
				progress.setProgressText(this, TextResources.getString("progress.soft_drinks_init"));
			}

			try {
				// The driver is looked up in the drivers package by its configured simple name and
				// must have a public constructor taking XmlSoftDrinks.
				@SuppressWarnings("unchecked")
				Class<PumpFiller> clazz = (Class<PumpFiller>) Class.forName("net.garvetra.tso.hw.pump.drivers."
						+ pumpConfig.getDriverClassName());
				pump = clazz.getConstructor(XmlSoftDrinks.class).newInstance(pumpConfig);

				pump.open();
			} catch (DeviceNotFoundException e) {
				// A missing device gets its own message; any other failure, including one from
				// open, is wrapped as a general driver error.
				throw new ConfigurationException("Pump driver " + config.getSoftDrinks().getDriverClassName()
						+ " wan't detected", e);
			} catch (Exception e) {
				throw new ConfigurationException("Error instantiating pump driver", e);
			}
		}
		progress.stepIt();
	}

	public boolean isSoftDrinksEnabled() {
		return this.pumpConfig != null && this.pumpConfig.isEnabled();
	}

	@Override
	public void stopModule() {
		if (pump != null) {
			pump.close();
		}
	}

	public CupsDispenser.State getCupsDispenserState() {
		return cupDispenser.getCupsDispenserState();
	}

	public boolean hasCupsDispenser() {
		return cupDispenser.hasCupsDispenser();
	}

	public String getCupsDispenserModel() {
		return cupDispenser.getCupsDispenserModel();
	}

	public boolean dispenseCup() throws CupDispenseException {
		return cupDispenser.dispenseCup();
	}

	public CupsDispenser getDispenser() {
		return cupDispenser.getDispenser();
	}

	/**
	 * An offer is a soft drink when its id contains 'i-drink:' anywhere; an offer with a null id
	 * is not.
	 */
	public boolean isSoftDrink(DtoShopItem offerResult) {
		return offerResult.getShopOfferId() != null && offerResult.getShopOfferId().contains("i-drink:");
	}

	public void setListener(PumpFillerProcessListener listener) {
		this.listener = listener;
	}

	public void fillSoftDrink(DtoShopItem soft) {
		// Returns silently when no pump was created at startup.
		if (pump == null) {
			return;
		}

		if (!isSoftDrink(soft)) {
			Main.logger.warn("Can't fill '{}' - it's not a soft drink", soft.getName());
			return;
		}

		// The volume comes from the first 'i-drink:<digits>ml' match: an id containing
		// 'i-drink:330ml' fills 330 with the configured timeout. An id with 'i-drink:' but no such
		// volume is only logged. A digit run beyond int range makes parseInt throw
		// NumberFormatException.
		Matcher m = Pattern.compile("i-drink:(\\d+)ml").matcher(soft.getShopOfferId());
		if (!m.find()) {
			Main.logger.warn("Can't fill '{}' - incorrect syntax in offer id", soft.getName());
			return;
		}
		Main.logger.info("Filling soft drink '{}'", soft.getName());
		pump.fill(Integer.parseInt(m.group(1)), pumpConfig.getTimeout(), proxyListener);
	}

}
