package net.garvetra.tso.hw.print;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.List;

/** Fiscal printer. */
public interface FiscalPrinter {

	public static enum PaymentType {cash, card}

	/** Get printer's registry number (Integrated Taxation System) */
	public String getRegistryNumber();

	/** Get printer's fiscal number (ITS) */
	public String getFiscalNumber();

	/** Get printer's tax ID (ITS) */
	public String getINN();

	/** Prints fiscal report and closes current shift;
	 *  call {@link #openShift()} after Z-report printing
	 *  @throws PrintException see exception for details */
	public void printZReport() throws PrintException;

	/** Printer requires Z-report before shift expiration
	 * @return <code>true</code> if Z-report should be printed by coordinator */
	public boolean requiresZReportPrinting();

	/** Prints X report as text (coordinator)
	 * @throws PrintException see exception for details */
	public void printXReport() throws PrintException;

	/** If this printer supports fiscal shifts, opens the shift.
	 * You do not need to call it at first printer usage as it was automatically opened.
	 * But you need to call it after Z-report printing.
	 * @throws PrintException see exception for details */
	public void openShift() throws PrintException;

	/** @return <code>true</code> if this printer supports fiscal shifts and the shift is open now, otherwise false*/
	public boolean isShiftOpen();

	/** If this printer supports fiscal shifts and the shift is open now,
	 * returns <code>true</code> when it needs to print Z-report due to 24 hours expiration. */
	public boolean isShiftExpired();

	/** Print Z-report to the printer's release buffer.
	 * @return <code>true</code> if Z-report was printed successfully, otherwise false */
	public boolean printZReportToBuffer() throws PrintException;

	/** Open fiscal receipt
	 * @param copy <code>true</code> if fiscal document should be printed on the paper
	 * @param amount total receipt amount
	 * @param formatCurrency currency
	 * @param paymentType payment type (cash/debit card)
	 * @param receipt full receipt data
	 * @return stream for fiscal document data */
	public PrinterFiscalStream openFiscalDocument(boolean copy, BigDecimal amount, Currency formatCurrency, PaymentType paymentType,
			FiscalReceipt receipt) throws PrintException;

	/** Sets current cashier name (coordinator only) */
	public void setCashierName(String cashierName);

	/** Sets current POS info */
	public void setPosInfo(int id, String address);

	/** Returns fiscal shift number
	 * @return fiscal shift number or null if it is not supported */
	public Integer getFiscalShiftNumber();

	/** Returns object describing all fiscal receipt data */
	public static class FiscalReceipt {

		/**
		 * Fields are stored as passed; items may be null, which getTotalAmount treats as no items.
		 */
		private List<SaleItem> items;
		private Discount discount;
		private String payerPhone;
		private String payerEmail;
		/** Returns current goods and discount data */
		public List<SaleItem> getItems() { return items; }
		public Discount getDiscount() { return discount; }

		public FiscalReceipt(List<SaleItem> items, Discount discount, String payerPhone, String payerEmail) {
			this.items = items;
			this.discount = discount;
			this.payerPhone = payerPhone;
			this.payerEmail = payerEmail;
		}

		/** Phone number to send fiscal receipt to (may be null) */
		public String getPayerPhone() {
			return payerPhone;
		}

		/** E-mail to send fiscal receipt to (may be null) */
		public String getPayerEmail() {
			return payerEmail;
		}

		/** Returns total receipt amount */
		public BigDecimal getTotalAmount() {
			// Items are summed first and the receipt-level discount is then applied to that sum; a
			// null item list gives zero before the receipt discount.
			BigDecimal result = BigDecimal.ZERO;
			if (items != null) {
				for (SaleItem i : items) {
					BigDecimal t = i.price.multiply(i.quantity);
					// Example: price 10.50 and quantity 2 give 21.00. A 10 percent discount
					// subtracts 2.100, and setScale(2) leaves 18.90. An amount discount of 1.00
					// gives 20.00 instead.
					if (i.discount != null) {
						// An amount takes precedence over percents when both are set, which
						// setAmount allows. Division by 100 always terminates, so divide needs no
						// MathContext.
						if (i.discount.amount != null)
							t = t.subtract(i.discount.amount).setScale(i.price.scale(), RoundingMode.HALF_UP);
						else
							t = t.subtract(t.multiply(new BigDecimal(i.discount.percents)).divide(new BigDecimal(100)))
									.setScale(i.price.scale(), RoundingMode.HALF_UP);
					}
					result = result.add(t);
				}
			}
			// The receipt discount is not rescaled, so 18.90 less 10 percent gives 17.0100.
			if (discount != null) {
				if (discount.amount != null)
					result = result.subtract(discount.amount);
				else
					result = result.subtract(result.multiply(new BigDecimal(discount.percents)).divide(new BigDecimal(100)));
			}
			return result;
		}
	}

	/** Returns object describing an item data on fiscal receipt */
	public static class SaleItem {

		/** Item name */
		private String name;
		/** Item price */
		private BigDecimal price;
		/** Items quantity (purchased) */
		private BigDecimal quantity;
		/** Taxable value code */
		private int taxCode;
		/** Discount, may be null */
		private Discount discount;
		/** Goods code on fiscal receipt */
		private String code;

		/**
		 * Stays null when the seven-argument constructor is used; only the longer constructor sets
		 * it.
		 */
		private Double taxRate;

		private String unitType;

		private String extraMark;

		public SaleItem(String name, BigDecimal price, BigDecimal quantity, int taxCode, Discount discount, String code, String dmMark) {
			this.name = name;
			this.price = price;
			this.quantity = quantity;
			this.taxCode = taxCode;
			this.discount = discount;
			this.code = code;
			this.extraMark = dmMark;
		}

		/**
		 * An item without goods code and mark.
		 */
		public SaleItem(String name, BigDecimal price, BigDecimal quantity, int taxCode, Discount discount) {
			this(name, price, quantity, taxCode, discount, null, null);
		}

		/**
		 * Delegates first so the shared fields are set before the tax rate and unit.
		 */
		public SaleItem(String name, BigDecimal price, BigDecimal quantity, int taxCode, Discount discount, String code, double taxRate, String unitType, String dmMark) {
			this(name, price, quantity, taxCode, discount, code, dmMark);
			this.taxRate = taxRate;
			this.unitType = unitType;
		}

		public String getName() { return name; }
		public BigDecimal getPrice() { return price; }
		public BigDecimal getQuantity() { return quantity; }
		public int getTaxCode() { return taxCode; }
		public Discount getDiscount() { return discount; }
		/** Goods code on fiscal receipt */
		public String getCode() { return code; }
		public Double getTaxRate() {return taxRate;}
		public String getUnitType() { return null;}
		public String getExtraMark() { return extraMark; }

	}

	/** Returns data about applied discount */
	public static class Discount {
		/**
		 * Each constructor sets only one of the two fields and leaves the other null, so readers
		 * must check which one is present.
		 */
		private Integer percents;
		private BigDecimal amount;

		public Discount(Integer percents) {
			this.percents = percents;
		}

		public Discount(BigDecimal amount) {
			this.amount = amount;
		}

		/** Discount in percents */
		public Integer getPercents() {
			return percents;
		}
		/** Discount in currency */
		public BigDecimal getAmount() {
			return amount;
		}

		/**
		 * Setting an amount on a percent discount makes amount-based calculations ignore the
		 * percents.
		 */
		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

	}

	PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal refundAmount, Currency mainCurrency,
			PaymentType paymentType, FiscalReceipt receipt);

}
