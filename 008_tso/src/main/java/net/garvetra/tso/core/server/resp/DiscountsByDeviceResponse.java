/*
 * Response that lists a device's discounts. Each discount has profile and type ids, cart and
 * position flags, maximum rates kept as strings, channel ids, and employees typed as
 * ShopEmployeesResponse.Employee.
 */
package net.garvetra.tso.core.server.resp;

public class DiscountsByDeviceResponse extends BaseResponse {

	public DiscountInfo[] result;

	public static class DiscountInfo {
		public int id;
		public int profile_id;
		public int type_id;
		public boolean to_cart;
		public boolean to_position;
		public String max_rate_to_position;
		public String max_rate_to_cart;
		public ChannelInfo[] channels;
		public ShopEmployeesResponse.Employee[] employees;
	}

	public static class ChannelInfo {
		public int id;
	}

}
