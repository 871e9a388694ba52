/*
 * Response that describes one order in detail: its numbers, sum and change as strings, order and
 * payment status objects, incoming payment data, and its items split into services and products.
 * Service and Product both extend the empty OrderItem, so they can be handled as one item type.
 * Services carry outgoing payment data, field values and a status, and products carry an offer
 * name and currency.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class OrderStatusResponse extends BaseResponse {

	public OrderInfo result;

	public static class OrderInfo {
		public int id;
		public String order_number;
		public String short_number;
		public String sum;
		public int currency_id;
		public String time_create_from_device;
		public OrderStatus orderStatus;
		public PaymentStatus paymentStatus;
		public String change;
		public List<Service> services;
		public List<Product> products;
		public String[] payment_in_number;
		public PayTypeInfo[] serviceIn;
		public PaymentIn[] paymentIn;
		public String service_in_slug;

		/**
		 * Returns the first payment_in_number, or null when the array is null or has length 0;
		 * with two numbers it returns the first and ignores the second.
		 */
		public String getPaymentInNumber() {
			if (payment_in_number == null || payment_in_number.length == 0) {
				return null;
			}
			return payment_in_number[0];
		}

	}

	public abstract static class OrderItem {
	}

	public static class Service extends OrderItem {
		public int id;
		public int service_out_id;
		public String sum;
		public String sum_with_commission;
		public int currency_id;
		public ServiceInfo serviceOut;
		public PaymentOut paymentOut;
		public List<FieldValueInfo> fields;
		public ServiceStatus status;

		public static class ServiceStatus {
			public int id;
			public String title;
		}
	}

	public static class PayTypeInfo {
		public int id;
		public String title;
	}

	public static class PaymentOut {

		public int id_currency;
		public String sum_real_pay;
		public String main_identifier;
		public int status;

	}

	public static class PaymentIn {
		public int status;

		public ServiceIn serviceIn;

		public static class ServiceIn {
			public int status_in;
		}

	}

	public static class OrderStatus {
		public int id;
		public String title;
	}

	public static class PaymentStatus {
		public int id;
		public String title;
	}

	public static class ServiceInfo {
		public String title;
		public String name;
	}

	public static class FieldValueInfo {
		public int template_field_id;
		public int id;
		public String value;
	}

	/**
	 * Price, discount_sum and offer_id are strings here, while quantity and tax_rate are ints.
	 */
	public static class Product extends OrderItem {
		public String offer_id;
		public String price;
		public int quantity;
		public int tax_rate;
		public OfferInfo offer;
		public String discount_sum;
	}

	public static class OfferInfo {
		public String name;
		public String currency_id;
	}

}
