/*
 * Models the full status of one order. result is an OrderInfo holding the order numbers and sums,
 * status objects, cashier and client, goods and paid services, payment records, reviews, and the
 * histories of order and payment status changes. Product and Service share the empty OrderItem
 * base, so both kinds of line can sit in one collection. Money in OrderInfo, Product and Service
 * is held as strings, Summary uses nullable Doubles, and Product quantity uses BigDecimal.
 */
package net.garvetra.tso.core.server.resp;

import java.math.BigDecimal;
import java.util.List;

public class OrderStatusResponse extends BaseResponse {

	public static class Cashier {
		public String first_name;
		public String last_name;
		
		/**
		 * Joins the two parts with one space, and a null part prints as "null"; for example,
		 * first_name "A" with a null last_name gives "A null".
		 */
		public String getFullName() {
			return first_name + " " + last_name;
		}
	}
	
	/**
	 * Nullable totals, so a missing figure is null and distinct from zero.
	 */
	public static class Summary {
		public Double priceSumTotal;
		public Double discountSumTotal;
		public Double total;
		public Double taxSumTotal;
	}
	
	public static class Client {
		public int id;
		public String name;
		public String email;
		public String phone;
		public int inner_id;
		public long pipo_id;
		public String inn;
		public String last_name;
		public String first_name;
		public String fullName;
		
	}
	
	public static class PaymentIn {
	    public int status;
	    public ServiceIn serviceIn;
	    
	    public static class ServiceIn {
		    public int status_in;
	    }
	}
	
	public static class Review {
		public String review;
		public int rating_id;
	}
	
	public static class OrderInfo {
		
		public int id;
	    public String order_number;
	    public String short_number;
	    public String sum;
	    public String discount_sum;
	    public int currency_id;
	    public String time_create_from_device;
	    public OrderStatus orderStatus;
	    public PaymentStatus paymentStatus;
	    public String change;
	    public String clientFullName;
	    public Cashier cashier;
	    public Summary summary;
	    public Client client;
	    public int client_id;
	    public List<Service> services;
	    public List<Product> products;
	    /**
	     * The products with their discounts, when the server sends them; screens prefer it to products.
	     */
	    public List<Product> productsAndDiscount;
	    public String[] payment_in_number;
	    /**
	     * The pay type by id and title, separate from the paymentIn status records below.
	     */
	    public PayTypeInfo serviceIn;
	    public PaymentIn[] paymentIn;
	    public String service_in_slug;
	    public Review[] reviews;
	    public List<OrderStatusHistory> orderStatusHistory;
	    public List<PaymentStatusHistory> paymentStatusHistory;
	    
	    public int channel_id;
	    public int device_id;
	    
		/**
		 * Returns only the first number. A null or empty array gives null, and {"7","8"} gives
		 * "7".
		 */
		public String getPaymentInNumber() {
			if (payment_in_number==null || payment_in_number.length==0)
				return null;
			return payment_in_number[0];
		}
	}
	
	public static class OrderStatusHistory {
		public int id;
		public String time_create;
		public OrderStatus orderStatus;
	}
	
	public static class PaymentStatusHistory {
		public int id;
		public String time_create;
		public String operation_number;
		public PaymentStatus paymentStatus;
	}
	
	public static class PayTypeInfo {
	    public int id;
	    public String title;
	}
	    
	public static class OfferInfo {
	    public String name; 
	    public String price;
	    public String currency_id;
	}
	    
	/**
	 * Empty common base of Product and Service, so a list typed to OrderItem can hold either kind
	 * of order line.
	 */
	abstract public static class OrderItem {
	}

	public static class Product extends OrderItem {
	    public String offer_id;
	    public String price;
	    public String base_price;
	    /**
	     * A BigDecimal keeps fractional quantities exact, unlike double.
	     */
	    public BigDecimal quantity;
	    public int tax_rate;
	    public boolean tax_included_in_price;
	    /**
	     * A primitive int, so an unset value stays 0, whereas CouponInfo uses a nullable Integer
	     * for the same name.
	     */
	    public int modifier_option_id;
	    public OfferInfo offer;
	    public String discount_sum;
	    public String price_purchase;
	}
	    
	public static class FieldValueInfo {
	    public int template_field_id;
	    public int id;
	    public String value;
	}
	    
	public static class ServiceInfo{
	    public String title;
	    public String name;
	}
	    
	public static class PaymentOut{
	    public int id_currency;
	    public String sum_real_pay;
	    public String main_identifier;
	    public int status;
	}
	
	public static class PaymentStatus {
		public int id;
		public String title;
		public String lang_data;
	}
	
	public static class OrderStatus {
		public int id;
		public String title;
		public String lang_data;
	}
	    
	/**
	 * A paid service line whose sums are strings, with the outgoing payment, the filled template
	 * fields and its own status.
	 */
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
	    
	public OrderInfo result;
}
