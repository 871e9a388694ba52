/*
 * Checked exception that holds only a message and an optional cause, with no fields of its own.
 */
package net.garvetra.tso.core.server;

public class EGAISException extends Exception {
	private static final long serialVersionUID = 1L;

	public EGAISException(String message, Throwable cause) {
		super(message, cause);
	}

	public EGAISException(String message) {
		super(message);
	}
}
