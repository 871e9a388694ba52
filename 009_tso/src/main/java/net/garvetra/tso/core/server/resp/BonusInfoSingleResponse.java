/*
 * Wraps a reply that carries a single client record and exposes it through the same getClient
 * contract as the list form.
 */
package net.garvetra.tso.core.server.resp;

public class BonusInfoSingleResponse extends BaseResponse implements BonusInfoResponse {

	public BonusInfoArrayResponse.BonusClient result; 

	@Override
	public BonusInfoArrayResponse.BonusClient getClient() {
		// A record whose status is the string "404" counts as not found and gives null. A null
		// result is also returned as null.
		if (result != null && result.status != null && result.status.equals("404"))
			return null;
		return result;
	}

	@Override
	public String toString() {
		return "BonusInfoSingleResponse [result=" + result + "]";
	}
}
