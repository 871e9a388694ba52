/*
 * Response that carries error details: a title, params, a numeric code and a nested message.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ErrorResponse extends BaseResponse {

	public ErrorInfo result;

	public static class ErrorInfo {
		public String title;
		public List<Object> params;
		public int code;
		public Error error;
	}

	public static class Error {
		public String message;
	}



	/**
	 * Returns the nested message, or null when result.error is null; result itself must not be
	 * null.
	 */
	public String getMessage() {
		return result.error == null ? null : result.error.message;
	}
}
