/*
 * Returns the last offline order number as a nullable Integer, so an absent value stays null
 * instead of 0.
 */
package net.garvetra.tso.core.server.resp;

public class GetLastOfflineOrderNumberResponse extends BaseResponse {
	
	public Integer result;

	@Override
	public String toString() {
		return "GetLastOfflineOrderNumberResponse [result=" + result + "]";
	}
	
}
