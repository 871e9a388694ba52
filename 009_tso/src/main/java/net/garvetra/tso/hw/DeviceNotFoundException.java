package net.garvetra.tso.hw;

/**
 * Thrown when a device cannot be found or opened at its configured connection.
 */
public class DeviceNotFoundException extends Exception {
	public DeviceNotFoundException() {super();}
	public DeviceNotFoundException(String message) {super(message);}
	public DeviceNotFoundException(String message, Throwable cause) {super(message, cause);}
}
