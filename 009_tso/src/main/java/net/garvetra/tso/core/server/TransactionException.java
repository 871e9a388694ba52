/*
 * Checked exception for transaction failures that can carry a numeric code, a title and a
 * parameter list beside the message, while nested subclasses fix a particular code or message.
 * Only the four-argument constructor sets those fields, so the two shorter constructors leave the
 * code at 0 and the title and params null.
 */
package net.garvetra.tso.core.server;

import java.util.List;

public class TransactionException extends Exception {
	private static final long serialVersionUID = 1L;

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

	/**
	 * Returns the same list the constructor received, and null when none was given.
	 */
	public List<Object> getParams() {
		return params;
	}

	public static class AuthFailedException extends TransactionException {
		private static final long serialVersionUID = 1L;

		public AuthFailedException(String message, String title) {
			// Fixes code 300 with no params.
			super(message, 300, title, null);
		}
	}

	public static class IoException extends TransactionException {
		private static final long serialVersionUID = 1L;

		public IoException(String message, Throwable cause) {
			// Goes through the message-and-cause constructor, so the code stays 0 and the title
			// null.
			super(message, cause);
		}
	}

	public static class TokenExpiredException extends TransactionException {
		private static final long serialVersionUID = 1L;

		public TokenExpiredException() {
			// Fixed message, code 0.
			super("Access token expired");
		}
	}

	public static class InvalidTokenException extends TransactionException {
		private static final long serialVersionUID = 1L;

		public InvalidTokenException(String message, String title) {
			// Code 301 tells it apart from AuthFailedException's 300.
			super(message, 301, title, null);
		}
	}
}
