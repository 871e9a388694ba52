/*
 * Describes a client balance reply: a list of coupons plus a list of amounts, each amount tagged
 * with a currency kind.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ClientBalanceResponse extends BaseResponse {
	public enum CurrencyType {
		PTS, cash, points
	}	
	
	public static class Amount {
		public Double amount;
		public CurrencyType currency;
		public boolean notFirstOrder;
		/**
		 * Always tags the amount as PTS and clears notFirstOrder. Other currency kinds are set by
		 * assigning the fields afterwards.
		 */
		public Amount(Double points) {
			amount = points;
			currency = CurrencyType.PTS;
			notFirstOrder = false;
		}
	}
	
	public static class ClientBalanceInfo {
		public List<CouponInfoResponse.CouponInfo> coupons;
		public List<Amount> amount;
	}
	
	public ClientBalanceInfo result;
}
