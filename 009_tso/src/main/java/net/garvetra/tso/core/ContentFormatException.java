package net.garvetra.tso.core;

/**
 * Indicates content that doesn't fulfill the expected format
 * 
 */
public class ContentFormatException extends Exception {
	/**
	 * Exception is Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;
	
	public ContentFormatException(String message) {
		super(message);
	}
	
	
	public ContentFormatException(String message, Throwable cause) {
		super(message, cause);
	}

}
