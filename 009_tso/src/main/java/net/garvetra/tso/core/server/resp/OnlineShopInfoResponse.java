/*
 * Response whose result nests a shop id, shop settings and content flags, with each group in its
 * own public nested class.
 */
package net.garvetra.tso.core.server.resp;

public class OnlineShopInfoResponse extends BaseResponse {

	public static class OnlineShop {
		public boolean is_open;
		public String name;
		public String sub_domain;
		public boolean is_own_domain;
		public String own_domain;
	}
	
	public static class OnlineShopContent {
		public boolean slider_novelty;
		public boolean slider_hits;
		public boolean slider_popular;
		public boolean slider_category;
		public String logo;
	}
	
	public static class Info {
		public int id;
		public OnlineShop onlineShop;
		public OnlineShopContent onlineShopContent;
	}
	
	/**
	 * Holds all of the data, and is null unless assigned, as with any Java reference field.
	 */
	public Info result;
}
