package net.garvetra.tso.core;

/**
 * Exception for content in an unexpected format.
 */
public class ContentFormatException extends Exception {


    /**
     * Creates ContentFormatException exception.
     *
     * @param message  Exception message
     */
    public ContentFormatException(String message) {
        super(message);
    }

    /**
     * Creates ContentFormatException exception.
     *
     * @param message Exception message
     * @param cause   Exception cause
     */
    public ContentFormatException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause so its stack trace is reported alongside this
        // one.
        super(message, cause);
    }
}
