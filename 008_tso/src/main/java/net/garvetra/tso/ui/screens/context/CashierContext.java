/*
 * Bundles what the cashier screen needs: the payment context, the amount and currency, the user
 * phone, the tips and a oneClick flag. Three constructors cover a full set, a set without
 * oneClick, and a payment-only set, and each value is read back through a getter.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.Currency;

public class CashierContext implements ScreenContext {

	private PaymentContext paymentContext;

	private BigDecimal amount;

	private Currency currency;

	private String userPhone;

	private int tips;

	private boolean oneClick;

	public CashierContext(PaymentContext paymentContext, BigDecimal amount, Currency currency, String userPhone, int tips, boolean oneClick) {
		super();
		this.paymentContext = paymentContext;
		this.amount = amount;
		this.currency = currency;
		this.userPhone = userPhone;
		this.tips = tips;
		this.oneClick = oneClick;
	}
	
	/**
	 * Same as the full constructor, with oneClick set to false.
	 */
	public CashierContext(PaymentContext paymentContext, BigDecimal amount, Currency currency, String userPhone, int tips) {
		this(paymentContext, amount, currency, userPhone, tips, false);
	}

	/**
	 * Only paymentContext is assigned here, so getAmount, getCurrency and getUserPhone return
	 * null, getTips returns 0 and isOneClick returns false.
	 */
	public CashierContext(PaymentContext paymentContext) {
		super();
		this.paymentContext = paymentContext;
	}

	public PaymentContext getPaymentContext() {
		return paymentContext;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public int getTips() {
		return tips;
	}
	
	public boolean isOneClick() {
		return oneClick;
	}
}
