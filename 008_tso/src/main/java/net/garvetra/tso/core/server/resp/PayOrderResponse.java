package net.garvetra.tso.core.server.resp;

public class PayOrderResponse extends BaseResponse {
	public Info result;

	public static class Info {
		/**
		 * payment_in_id is a long, while the two inner ids are int.
		 */
		public long payment_in_id;    // id платежа платежки
		public int payment_in_inner_id;    // id платежа в платежной системе
		public int payment_in_inner_id_user;
	}
}
