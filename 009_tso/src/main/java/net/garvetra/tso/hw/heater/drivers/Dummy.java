/*
 * Stands in for a microwave driver without any hardware or network link. Every device command only
 * logs its name and arguments at debug level and returns normally, so callers see each command
 * succeed. getState reports READY on every call. Its inner configuration panel edits the heater
 * URL in the same way as the panel of the WebSocket driver below.
 */
package net.garvetra.tso.hw.heater.drivers;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlHeater;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.heater.FoodHeater;
import net.garvetra.tso.hw.heater.HeaterException;

import org.slf4j.Logger;

/**
 * Dummy microwave oven
 */
public class Dummy implements FoodHeater, ConfigurableDevice {
	private static final long TIMEOUT = 1000 * 5;
	private XmlHeater config;
	private Logger logger = Main.logger;
	private HeaterListener listener;
	
	/**
	 * The config may be null; the panel then starts with an empty URL field.
	 */
	public Dummy(XmlHeater config) {
		this.config = config;
	}
	
	@Override
	public String getModelName() {
		return "Microwave Dummy";
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		logger.debug("Dummy mv open");
	}

	@Override
	public void close() {
		logger.debug("Dummy mv close");
	}

	/** turn on light */
	@Override
	public void turnOnLight(int seconds) throws HeaterException {
		logger.debug("Dummy mv turnOnLight {}", seconds);
	}

	/** turn off light */
	@Override
	public void turnOffLight() throws HeaterException {
		logger.debug("Dummy mv turnOffLight");
	}

	/** turn on fan */
	@Override
	public void turnOnFan(int seconds) throws HeaterException {
		logger.debug("Dummy mv turnOnFan {}", seconds);
	}

	/** turn off fan */
	@Override
	public void turnOffFan() throws HeaterException {
		logger.debug("Dummy mv turnOffFan");
	}

	/** heat on */
	@Override
	public void heatOn(int power, int seconds) throws HeaterException {
		logger.debug("Dummy mv heatOn {}, {}", power, seconds);
	}

	/** Stop all operations */
	@Override
	public void heatOff() {
		logger.debug("Dummy mv heatOff");
	}

	@Override
	public void setListener(HeaterListener listener) {
		this.listener = listener;
	}

	@Override
	public void removeListener() {
		this.listener = null;
	}

	/**
	 * Constant READY, so a caller that waits for a ready state goes ahead at once.
	 */
	@Override
	public State getState() {
		return State.READY;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DummyMicrowaveConfigPanel();
	}
	
	/**
	 * Inner class, so it reads the enclosing driver's config to prefill the field.
	 */
	public class DummyMicrowaveConfigPanel extends DeviceConfigPanel {
		private static final long serialVersionUID = 1L;
		private JTextField tfURL;
		
		public DummyMicrowaveConfigPanel() {
			super(new MigLayout(""));
			add(new JLabel(Configurator.getString("captions.heater_url")), "wrap");
			tfURL = new JTextField(40);
			add(tfURL, "wrap 0, push");
			// The field is prefilled only when a URL is already stored; otherwise it stays empty.
			if (config != null && config.getUrl() != null)
				tfURL.setText(config.getUrl());
		}
		
		@Override
		public void saveChanges(Object device) throws ConfigurationException {
			// A blank or whitespace-only entry is rejected with a localized message, and nothing
			// is written. Otherwise the trimmed text is stored on the XmlHeater passed in, which
			// need not be this driver's own config.
			if (tfURL.getText().trim().isEmpty()) {
				throw new ConfigurationException(Configurator.getString("msg.enter_url"));
			}
			((XmlHeater)device).setUrl(tfURL.getText().trim());
		}

		/**
		 * Does nothing.
		 */
		@Override
		public void applyDetectedSettings(Object config) {}
	}
	
}
