package net.garvetra.tso.hw.print.drivers.impl;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Plain holder for a receipt request with no validation. Any object or boxed field may be left
 * null.
 */
public class IRetailRequest {
	public enum ReceiptType {
		payment,
		refund,
		payout
	}
	
	public enum ObjectType {
		commodity,
		excise,
		job,
		service,
		gambling_bet,
	    gambling_prize,
	    lottery,
	    lottery_prize,
	    intellectual_activity,
	    payment,
	    agent_commission,
	    another,
	    property_right,
	    non_operating_gain,
	    insurance_premium,
	    sales_tax,
	    resort_fee
	}
	
	public enum ItemUnit {
		piece, //"piece"—шт,
	    kg, //"kg"—кг,
	    g, //"g"—г,
	    L, //"L"-л,,
	    ml, //"ml"–мл.
	}
	
	public enum DiscountType {
		percent,// "скидка в процентах",
	    amount//"скидка в рублях,
	}
	
	public enum PaymentMethod {
		full_prepayment,
	    prepayment,
	    advance,
	    full_payment,
	    partial_payment,
	    credit,
	    credit_payment,
	}
	
	public enum PrintMode {
		print, //"чек печатается на ККТ",
	    email, //"чек отправляется на электронную почту",
	    print_email, //"чек печатается на ККТ и отправляется на электронную почту",
	    noprint, //"чек не печатается на ККТ",
	}
	
  	public ReceiptType type; // Тип чека: чек прихода (payment), возврата прихода (refund), расхода (payout)",
  	public PrintMode mode; // Режим печати чека: чек печатается (print), чек отправляется на email (email), чек печатается и отправляется на email (print_email)"
  	/**
  	 * Payment amounts are boxed Double so they can stay null when unused. OrderItem.price is
  	 * primitive and defaults to 0.0 instead.
  	 */
  	public Double cash_amount;
  	public Double card_amount;
  	public Double mc_amount;
  	
  	public static class OrderItem {
  		public String name;
  		public double price;
  		/**
  		 * Quantity is BigDecimal while price is double, so the two take different arithmetic.
  		 */
  		public BigDecimal quantity;
  		public Double vat;
  		public ItemUnit unit;
  		public Discount discount;
  		public PaymentMethod payment;
  		public ObjectType type;
  		public Double duty;
  		public String country; //3-значный код страны производства согласно ОКСМ
  		public String declaration; //номер таможенной декларации
  		public String code;
  		public String mark;

  		/** The VAT rate in percent: senders set it as a fraction in vat (BaseRemotePrinter: 0.2 for 20 %). */
  		public Double getDuty() {
  			return vat == null ? null : vat * 100;
  		}

  		public Discount getDiscount() {
  			return discount;
  		}
  		
  		@Override
  		public String toString() {
  			// Only price, quantity, discount and mark are printed. The name, VAT and unit do not
  			// appear in logs.
  			return "OrderItem [price=" + price + ", quantity=" + quantity + ", discount=" + discount + ", mark=" + mark + "]"; 
  		}
  	}
  	
  	public static class Discount {
  		public DiscountType type;
  		public double value;
  		public DiscountType getType() {
			return type;
		}
  		public double getValue() {
			return value;
		}
		@Override
		public String toString() {
			// The type is not printed, so a percent discount and a ruble amount with the same
			// value look alike in logs.
			return "Discount [value=" + value + "]";
		}
  	}
  	
  	public static class Purchase {
  		public ArrayList<OrderItem> products;

		@Override
		public String toString() {
			return "Purchase [products=" + products + "]";
		}
  	}
  	
  	/**
  	 * Kept as a String. No date format is checked here.
  	 */
  	public String date_time;
  	public String customer_phone;
  	public String customer_email;
  	public String external_order_id;
  	
  	public Purchase purchase;
  	
	public static class PosInfo {
		public Integer id;
		public String address;
		@Override
		public String toString() {
			return "PosInfo [id=" + id + ", address=" + address + "]";
		}
	}
	public PosInfo pos;
	
	public static class Agent {
		public String type;
		public static class MoneyTransfer {
			public ArrayList<String> phones;
			public String name;
			public String address;
			public String inn;
		}
		public static class Supplier {
			public String name;
			public String phone;
			public String inn;
		}
		
		public MoneyTransfer transfer;
		public Supplier supplier;
	}
	public Agent agent;
	
	@Override
	public String toString() {
		// Prints only the amounts and the purchase. Type, mode, customer contacts, pos and agent
		// do not appear.
		return "IRetailRequest [cash_amount=" + cash_amount + ", card_amount=" + card_amount + ", purchase=" + purchase + "]";
	}
}
