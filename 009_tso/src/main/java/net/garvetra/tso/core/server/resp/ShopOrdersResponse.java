/*
 * Carries an order listing: result holds OrderStatusResponse.OrderInfo entries, an int count and
 * total_sum kept as a string, and toString prints the nested result.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ShopOrdersResponse  extends BaseResponse {
	public static class OrdersList{
		public List<OrderStatusResponse.OrderInfo> orders;
		public int count;
		public String total_sum;
		@Override
		public String toString() {
			return "OrdersList [orders=" + orders + ", count=" + count + ", total_sum=" + total_sum + "]";
		}
	}
	
	public OrdersList result;

	@Override
	public String toString() {
		return "ShopOrdersResponse [result=" + result + "]";
	}
}
