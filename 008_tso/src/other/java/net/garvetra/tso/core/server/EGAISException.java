/*
 * A checked exception carrying a message and an optional cause, with no fields of its own.
 */
package net.garvetra.tso.core.server;

public class EGAISException extends Exception
{
    public EGAISException(String message, Throwable cause) {
        super(message, cause);
    }

    public EGAISException(String message) {
        super(message);
    }
}
