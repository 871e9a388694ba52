package net.garvetra.tso.hw.vending;

/**
 * An item could not be dispensed; the message carries the reason.
 */
public class ItemDispenseException extends Exception {
	public ItemDispenseException(String message) {super(message);}
	public ItemDispenseException(String message, Throwable cause) {super(message, cause);}
}
