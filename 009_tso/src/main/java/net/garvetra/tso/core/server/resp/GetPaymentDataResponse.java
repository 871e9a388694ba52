/*
 * Carries payment data for one order: order and payment status ids, the incoming payment id, a
 * payment link and a QR code string.
 */
package net.garvetra.tso.core.server.resp;

public class GetPaymentDataResponse extends BaseResponse {

	public static class OrderData {
		public String order_id;
		
		public int order_status_id;
		public int payment_status_id;

		public long payment_in_id;
		public String payment_link;
		public String qr_code;
		
	}
	
	public OrderData result;
}
