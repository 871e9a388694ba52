package net.garvetra.tso.hw;

import net.garvetra.tso.config.app.DeviceConfigPanel;

/**
 * For all devices that provide a configuration panel.
 */
public interface ConfigurableDevice {
	
	/**
	 * SerialDevice builds a new panel on every call.
	 */
	public DeviceConfigPanel getConfigPanel();
}
