/*
 * Checked exception for heater commands that fail, optionally wrapping a cause.
 */
package net.garvetra.tso.hw.heater;

public class HeaterException extends Exception {
	public HeaterException(String message, Throwable cause) {super(message, cause);}
	public HeaterException(String message) {super(message);}
}
