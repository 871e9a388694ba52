/*
 * Response whose result holds the integer order_id of a created order.
 */
package net.garvetra.tso.core.server.resp;

@SuppressWarnings("WeakerAccess")
public class CreateOrderResponse extends BaseResponse {

	public OrderInfo result;

	public static class OrderInfo {
		public int order_id;
	}

}
