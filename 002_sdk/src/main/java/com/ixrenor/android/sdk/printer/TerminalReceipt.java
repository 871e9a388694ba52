/*
 * Immutable, serializable receipt data for one card transaction: merchant details, card first and
 * last digits, and the order result, read from public final fields. The nested Builder is mutable,
 * and its setters return the Builder for chaining. build() copies the Builder's current values
 * into a new receipt, so the Builder can be reused. No field is checked: anything unset is null,
 * or 0 for the two long ids.
 */
package com.ixrenor.android.sdk.printer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Java serialization writes every field. String, Date, BigDecimal, long and the Status enum all
 * serialize, so no field type blocks it.
 */
public class TerminalReceipt implements Serializable {

	public final String merchantName;
	public final String merchantAddress;
	public final String merchantAcquirerTerminalId;
	public final String merchantAcquirerMerchantIdId;
	/**
	 * A primitive long, so an unset value reads as 0 rather than null. The same holds for
	 * orderPaynetId.
	 */
	public final long merchantPaynetEndPointId;
	public final String cardFirstDigits;
	public final String cardLastDigits;
	/**
	 * Expiry month and year are kept as strings exactly as given, with no range or format check.
	 */
	public final String cardExpiryMonth;
	public final String cardExpiryYear;
	public final String cardHolderName;
	public final String cardType;
	/**
	 * Date references are stored as passed, not copied. Changing a Date object after handing it to
	 * the Builder also changes every receipt built from it. The same applies to orderAcquirerDate
	 * and orderPaynetDate.
	 */
	public final Date orderTerminalDate;
	/**
	 * BigDecimal keeps the amount's exact scale, so 10.5 and 10.50 are held as given. Compare
	 * amounts with compareTo rather than equals, since equals treats those two as different.
	 */
	public final BigDecimal orderAmount;
	public final String orderCurrency;
	public final String orderInvoice;
	public final String orderAcquirerId;
	public final long orderPaynetId;
	/**
	 * Null when the Builder never set a status, so it is not limited to APPROVED or DECLINED.
	 */
	public final Status orderStatus;
	public final Date orderAcquirerDate;
	public final Date orderPaynetDate;
	public final String orderAuthorizationCode;
	public final String orderRetrievalNumber;
	public final String orderResponseCode;

	/**
	 * Private, so receipts come only from Builder.build(), which passes the Builder itself. Each
	 * field is read once here.
	 */
	private TerminalReceipt(Builder aBuilder) {
		merchantName = aBuilder.theMerchantName;
		merchantAddress = aBuilder.theMerchantAddress;
		merchantAcquirerTerminalId = aBuilder.theMerchantAcquirerTerminalId;
		merchantAcquirerMerchantIdId = aBuilder.theMerchantAcquirerMerchantIdId;
		merchantPaynetEndPointId = aBuilder.theMerchantPaynetEndPointId;
		cardFirstDigits = aBuilder.theCardFirstDigits;
		cardLastDigits = aBuilder.theCardLastDigits;
		cardExpiryMonth = aBuilder.theCardExpiryMonth;
		cardExpiryYear = aBuilder.theCardExpiryYear;
		cardHolderName = aBuilder.theCardHolderName;
		cardType = aBuilder.theCardType;
		orderTerminalDate = aBuilder.theOrderTerminalDate;
		orderAmount = aBuilder.theOrderAmount;
		orderCurrency = aBuilder.theOrderCurrency;
		orderInvoice = aBuilder.theOrderInvoice;
		orderAcquirerId = aBuilder.theOrderAcquirerId;
		orderPaynetId = aBuilder.theOrderPaynetId;
		orderStatus = aBuilder.theOrderStatus;
		orderAcquirerDate = aBuilder.theOrderAcquirerDate;
		orderPaynetDate = aBuilder.theOrderPaynetDate;
		orderAuthorizationCode = aBuilder.theOrderAuthorizationCode;
		orderRetrievalNumber = aBuilder.theOrderRetrievalNumber;
		orderResponseCode = aBuilder.theOrderResponseCode;
	}

	public enum Status {
		APPROVED,
		DECLINED
	}

	/**
	 * Has no synchronization, so fill it on one thread and then call build(). Setters may be
	 * called in any order and repeated, and the last value set wins.
	 */
	public static class Builder {

		private String theMerchantName;
		private String theMerchantAddress;
		private String theMerchantAcquirerTerminalId;
		private String theMerchantAcquirerMerchantIdId;
		private long theMerchantPaynetEndPointId;
		private String theCardFirstDigits;
		private String theCardLastDigits;
		private String theCardExpiryMonth;
		private String theCardExpiryYear;
		private String theCardHolderName;
		private String theCardType;
		private Date theOrderTerminalDate;
		private BigDecimal theOrderAmount;
		private String theOrderCurrency;
		private String theOrderInvoice;
		private String theOrderAcquirerId;
		private long theOrderPaynetId;
		private Status theOrderStatus;
		private Date theOrderAcquirerDate;
		private Date theOrderPaynetDate;
		private String theOrderAuthorizationCode;
		private String theOrderRetrievalNumber;
		private String theOrderResponseCode;

		public Builder merchantName(String aMerchantName) {
			theMerchantName = aMerchantName;
			return this;
		}

		public Builder merchantAddress(String aMerchantAddress) {
			theMerchantAddress = aMerchantAddress;
			return this;
		}

		public Builder merchantAcquirerTerminalId(String aMerchantAcquirerTerminalId) {
			theMerchantAcquirerTerminalId = aMerchantAcquirerTerminalId;
			return this;
		}

		public Builder merchantAcquirerMerchantIdId(String aMerchantAcquirerMerchantIdId) {
			theMerchantAcquirerMerchantIdId = aMerchantAcquirerMerchantIdId;
			return this;
		}

		public Builder merchantPaynetEndPointId(long aMerchantPaynetEndPointId) {
			theMerchantPaynetEndPointId = aMerchantPaynetEndPointId;
			return this;
		}

		public Builder cardFirstDigits(String aCardFirstDigits) {
			theCardFirstDigits = aCardFirstDigits;
			return this;
		}

		public Builder cardLastDigits(String aCardLastDigits) {
			theCardLastDigits = aCardLastDigits;
			return this;
		}

		public Builder cardExpiryMonth(String aCardExpiryMonth) {
			theCardExpiryMonth = aCardExpiryMonth;
			return this;
		}

		public Builder cardExpiryYear(String aCardExpiryYear) {
			theCardExpiryYear = aCardExpiryYear;
			return this;
		}

		public Builder cardHolderName(String aCardHolderName) {
			theCardHolderName = aCardHolderName;
			return this;
		}

		public Builder cardType(String aCardType) {
			theCardType = aCardType;
			return this;
		}

		public Builder orderTerminalDate(Date aOrderTerminalDate) {
			theOrderTerminalDate = aOrderTerminalDate;
			return this;
		}

		public Builder orderAmount(BigDecimal aOrderAmount) {
			theOrderAmount = aOrderAmount;
			return this;
		}

		public Builder orderCurrency(String aOrderCurrency) {
			theOrderCurrency = aOrderCurrency;
			return this;
		}

		public Builder orderInvoice(String aOrderInvoice) {
			theOrderInvoice = aOrderInvoice;
			return this;
		}

		public Builder orderAcquirerId(String aOrderAcquirerId) {
			theOrderAcquirerId = aOrderAcquirerId;
			return this;
		}

		public Builder orderPaynetId(long aOrderPaynetId) {
			theOrderPaynetId = aOrderPaynetId;
			return this;
		}

		public Builder orderStatus(Status aOrderStatus) {
			theOrderStatus = aOrderStatus;
			return this;
		}

		public Builder orderAcquirerDate(Date aOrderAcquirerDate) {
			theOrderAcquirerDate = aOrderAcquirerDate;
			return this;
		}

		public Builder orderPaynetDate(Date aOrderPaynetDate) {
			theOrderPaynetDate = aOrderPaynetDate;
			return this;
		}

		public Builder orderAuthorizationCode(String aOrderAuthorizationCode) {
			theOrderAuthorizationCode = aOrderAuthorizationCode;
			return this;
		}

		public Builder orderRetrievalNumber(String aOrderRetrievalNumber) {
			theOrderRetrievalNumber = aOrderRetrievalNumber;
			return this;
		}

		public Builder orderResponseCode(String aOrderResponseCode) {
			theOrderResponseCode = aOrderResponseCode;
			return this;
		}

		/**
		 * Each call returns a new receipt from the Builder's current values. Calling build,
		 * changing one setter and calling build again gives two receipts that differ only in that
		 * field, though Date objects are shared between them.
		 */
		public TerminalReceipt build() {
			return new TerminalReceipt(Builder.this);
		}
	}
}
