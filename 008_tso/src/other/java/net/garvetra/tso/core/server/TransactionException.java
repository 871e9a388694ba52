/*
 * A checked exception for transaction failures that can carry a numeric code, a title and a
 * parameter list. Its nested subclasses fix the message or the code for token, authentication and
 * I/O cases.
 */
package net.garvetra.tso.core.server;

import java.util.List;

public class TransactionException extends Exception
{

    /**
     * The code stays 0 and the title and params stay null when one of the first two constructors
     * is used.
     */
    private int code;
    private String title;
    private List<Object> params;

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransactionException(String message, int code, String title, List<Object> params) {
        super(message);
        this.code = code;
        this.title = title;
        this.params = params;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public List<Object> getParams() {
        return params;
    }

    public static class TokenExpiredException extends TransactionException
    {
        /**
         * Has a fixed message and carries no code, title or cause.
         */
        public TokenExpiredException() {
            super("Access token expired");
        }
    }

    public static class InvalidTokenException extends TransactionException
    {
        public InvalidTokenException(String message, String title) {
            // Always uses code 301 with null params.
            super(message, 301, title, null);
        }
    }

    public static class AuthFailedException extends TransactionException
    {
        public AuthFailedException(String message, String title) {
            // Always uses code 300 with null params.
            super(message, 300, title, null);
        }
    }

    public static class IoException extends TransactionException
    {
        /**
         * Keeps the cause, while the code stays 0.
         */
        public IoException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
