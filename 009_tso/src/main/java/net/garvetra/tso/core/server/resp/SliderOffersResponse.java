/*
 * Holds a list of slider offers with their pictures and an enable flag. Picture and Offer are
 * nested types of their own, distinct from the same-named classes in other responses, and prices
 * and timestamps are kept as strings.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class SliderOffersResponse extends BaseResponse {
	public static class Picture{
		public String url;
		public String date_update;		
	}
	
	public static class Offer{
		public String id;
		public String name;
		public String price;
		public List<Picture> pictures;
		public String url;
		public String time_create;
		public String time_update;
		public String currency_id;		
	}
	
	public static class Result {
		public List<Offer> offers;
		public boolean enable;
	}
	
	public Result result;

}
