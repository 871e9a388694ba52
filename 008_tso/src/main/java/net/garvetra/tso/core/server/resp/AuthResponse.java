/*
 * Response whose result carries an access token and a refresh token.
 */
package net.garvetra.tso.core.server.resp;

public class AuthResponse extends BaseResponse {

	public AuthInfo result;

	public static class AuthInfo {
		public String access_token;
		public String refresh_token;
	}

}
