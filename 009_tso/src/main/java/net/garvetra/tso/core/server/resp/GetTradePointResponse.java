/*
 * Carries one trade point. result starts as an empty TradePoint, so it stays non-null until
 * something assigns null.
 */
package net.garvetra.tso.core.server.resp;

public class GetTradePointResponse extends BaseResponse {
	
	public static class TradePoint {
		public Integer id;
	    public String title;
	    public String address;
	    public String description;		
	}
	
	public TradePoint result = new TradePoint();
}
