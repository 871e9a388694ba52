/*
 * Response whose result holds two flags, errorCodeEmail and errorCodePhone.
 */
package net.garvetra.tso.core.server.resp;

public class ConfirmRegistrationResponse extends BaseResponse {

	public Result result;

	public static class Result {
		public boolean errorCodeEmail;
		public boolean errorCodePhone;
	}

}
