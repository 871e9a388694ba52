/*
 * Carries shop data. result holds the record's own ids, a profile with a name and description, and
 * the related Info with title, address, tax ids, online shop URL, loyalty flag and channel.
 */
package net.garvetra.tso.core.server.resp;

/**
 * <pre>
 * 
 * Класс для получения информации о магазине
 * 
 * </pre>
 * 
 */
public class ShopInfoResponse extends BaseResponse {

	public static class Loyalty {
		public boolean enable;
	}

	public static class Channel {
		public int id;
		public int profile_id;
	}

	public static class Info {

		public int id;

		public String title;

		public long account_id;
		// адрес магазина и его описание
		public String address;
		public String description;
		public String inn;
		/** код причины постановки на учет */
		public String kpp;

		public String online_shop_url;

		public Loyalty loyaltySetting;

		public Channel channel;

	}

	public static class Profile {
		public String name;
		public String description;
	}

	public static class Result {
		public int id;
		public int profile_id;

		public Info related;
		public int related_id;

		public Profile profile;
	}

	public Result result;

	/**
	 * Reads result.related directly. It throws NullPointerException if result is null and returns
	 * null if related is null.
	 */
	public Info getShopInfo() {
		return result.related;
	}
}
