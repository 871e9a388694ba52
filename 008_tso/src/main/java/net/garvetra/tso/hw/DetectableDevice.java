package net.garvetra.tso.hw;

/**
 * For all devices that support autodetection.
 */
public interface DetectableDevice {
	

	/**
	 * Tries to detect appropriate connection settings for the device.
	 * Returns result in appropriate object (serial port settings in case of serial device).
	 * @return Result of configuring depending on connection type
	 */
	public Object autoDetectDevice() throws DeviceNotFoundException;
	
}
