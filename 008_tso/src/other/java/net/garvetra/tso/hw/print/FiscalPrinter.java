/*
 * Declares the fiscal cash-register operations a printer can offer: registry and fiscal numbers, X
 * and Z reports, shift opening and checks, and opening sale or refund documents that return a
 * fiscal stream. Sale and refund documents take a total price, currency, payment type and a
 * receipt holding sale items, a whole-receipt discount and payer contacts. The nested classes are
 * plain holders for that receipt data.
 */
package net.garvetra.tso.hw.print;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

public interface FiscalPrinter {
	/**
	 * How the customer pays, passed when a sale or refund document is opened.
	 */
	enum PaymentType {
		cash, card
	}
	
	String getRegistryNumber();
	
	String getFiscalNumber();
		
	void printZReport() throws PrintException;

	void printXReport() throws PrintException;
	
	// shift operations
	void openShift() throws PrintException;
	
	boolean isShiftOpen();
	
	boolean isShiftExpired();
	
	// shift must be open
	boolean printZReportToBuffer() throws PrintException;
	 
	// shift will be opened if necessary
	PrinterFiscalStream openFiscalDocument(final BigDecimal price, final Currency currency, 
			PaymentType paymentType, FiscalReceipt receipt) throws PrintException;

	void setCashierName(String name);
	
	Integer getFiscalShiftNumber();
	
	/**
	 * Unlike openFiscalDocument, declares no PrintException.
	 */
	PrinterFiscalStream openRefundDocument(final BigDecimal price, final Currency currency, PaymentType paymentType,
			FiscalReceipt receipt);
	
	/**
	 * Each constructor sets one field and leaves the other null, so callers tell a percent
	 * discount from an amount discount by which getter is non-null.
	 */
	public static class Discount {
		private Integer percents;
		private BigDecimal amount;
		
		public Discount(Integer percents) { this.percents = percents; }
		public Discount(BigDecimal amount) { this.amount = amount; }
		
		public Integer getPercents() { return percents; }
		public BigDecimal getAmount() { return amount; }
	}
	
	/**
	 * Quantity is a double, so fractional amounts can be recorded; price stays a BigDecimal.
	 */
	public static class SaleItem {
		private String name;
		private BigDecimal price;
		private double quantity;
		private int taxCode;
		private Discount discount;

		public String getName() {
			return name;
		}

		public BigDecimal getPrice() {
			return price;
		}

		public double getQuantity() {
			return quantity;
		}

		public int getTaxCode() {
			return taxCode;
		}

		public Discount getDiscount() {
			return discount;
		}
		
		public SaleItem(String name, BigDecimal price, double quantity, int taxCode, Discount discount) {
			this.name = name;
			this.price = price;
			this.quantity = quantity;
			this.taxCode = taxCode;
			this.discount = discount;
		}
	}
	
	/**
	 * The items list is stored as passed, not copied.
	 */
	public static class FiscalReceipt {
		private List<SaleItem> items;
		private Discount discount;
		private String payerPhone;
		private String payerEmail;
		
		public List<SaleItem> getItems() {
			return items;
		}
		public Discount getDiscount() {
			return discount;
		}
		public FiscalReceipt(List<SaleItem> items, Discount discount, String payerPhone, String payerEmail) {
			this.items = items;
			this.discount = discount;
			this.payerPhone = payerPhone;
			this.payerEmail = payerEmail;
		}
		
		public String getPayerPhone() {
			return payerPhone;
		}
		public String getPayerEmail() {
			return payerEmail;
		}
	}
}
