/*
 * Carries one shop order: its ids, totals and numbers, its products reusing
 * OrderStatusResponse.Product, and an optional filling record. Products start as an empty list and
 * FillingStatus strings start blank, so reads see those values until something else is assigned.
 */
package net.garvetra.tso.core.server.resp;

import java.util.ArrayList;
import java.util.List;

public class GetOneShopOrderResponse extends BaseResponse {
	
	public OrderData result; 
	
	
	public static class OrderData {
		
		public static class FillingStatus {
			public int id;
			public String slug = "";
			public String name = "";
			public String lang_data = "";
		}
		
		public static class Filling {
			public long id;
		    /**
		     * Per the inline note: 0 means nothing was dispensed and the money is returned, 1
		     * means dispensed, and 2 means partly dispensed with the rest returned.
		     */
		    public int status_filling; // "status_filling": "обр. состояние: 0=остался, деньги вернуть, 1=выдан, 2=частично выдан(остаток вернуть)", 
		    public int filling_leftover;
		    public long order_id;
		    public String order_number;
		    public Object dispensing_cup_status_id;
		    public FillingStatus fillingStatus = new FillingStatus(); 
		    public Object dispensingCupStatus;
		}

		/**
		 * The order id is held as a double, unlike the int ids elsewhere.
		 */
		public double id;
		public int order_status_id;
		public double sum;
		public String order_number;
		public String short_number;
		public List<OrderStatusResponse.Product> products = new ArrayList<>();
		public Filling filling;
		public double discount_sum;
		
		/**
		 * discount_sum is not included in this text.
		 */
		@Override
		public String toString() {
			return "OrderData [id=" + id + ", order_status_id=" + order_status_id + ", sum=" + sum + ", order_number="
					+ order_number + ", short_number=" + short_number + ", products=" + products + ", filling=" + filling
					+ "]";
		}
	}

}
