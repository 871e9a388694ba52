/*
 * Stands in for a relay block without hardware: each call only logs, and setState() records which
 * channels are currently open in a set. It always reports three channels and offers an empty
 * config panel.
 */
package net.garvetra.tso.hw.relays.drivers;

import java.util.HashSet;
import java.util.Set;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlRelayBlock;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.relays.RelayBlock;

public class Dummy implements RelayBlock, ConfigurableDevice {

	private XmlRelayBlock config;
	/**
	 * Holds each open channel at most once. Repeated opens of a channel keep one entry, and
	 * closing a channel that is not open leaves the set unchanged.
	 */
	private Set<Integer> opened = new HashSet<Integer>();
	
	public Dummy(XmlRelayBlock config) {
		this.config = config;
	}
	
	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		Main.logger.debug("Dummy relay: OPEN");
	}

	/**
	 * The count is fixed at 3 whatever the stored configuration says.
	 */
	@Override
	public int getChannels() {
		return 3;
	}

	@Override
	public void setState(int channel, boolean open) {
		Main.logger.debug("Dummy relay: channel {}  {}", channel, open ? "OPEN" : "CLOSE");
		if(open)
			opened.add(channel);
		else
			opened.remove(channel);
	}

	@Override
	public void close() {
		Main.logger.debug("Dummy relay: CLOSE");
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		// Anonymous panel with no fields, so saving leaves the configuration untouched.
		return new DeviceConfigPanel(new MigLayout()) {

			@Override
			public void saveChanges(Object config) throws ConfigurationException {}

			@Override
			public void applyDetectedSettings(Object config) {}
			
		};
	}

}
