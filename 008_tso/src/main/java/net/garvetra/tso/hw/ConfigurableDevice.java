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

	/**
	 * Whether the driver runs on the given OS and architecture (the os.name and os.arch
	 * properties); the configurator offers only the drivers that do.
	 */
	public default boolean isSystemCompatible(String osName, String osArch) {
		return true;
	}
}
