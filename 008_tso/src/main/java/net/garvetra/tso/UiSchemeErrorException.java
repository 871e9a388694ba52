/*
 * Unchecked exception, with a message and an optional cause, thrown when a UI scheme image, panel
 * or font cannot be supplied.
 */
package net.garvetra.tso;

public class UiSchemeErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UiSchemeErrorException(String message) {
		super(message);
	}
	
	public UiSchemeErrorException(String message, Throwable t) {
		super(message, t);
	}
}
