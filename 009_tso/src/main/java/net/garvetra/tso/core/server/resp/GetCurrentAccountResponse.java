/*
 * Response carrying a currency as a string together with an integer id.
 */
package net.garvetra.tso.core.server.resp;

public class GetCurrentAccountResponse extends BaseResponse {

	public static class Result {
		public String currency;
		public int currency_id;
	}
	
	public Result result;
}
