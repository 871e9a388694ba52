/*
 * Wraps a PaymentContext with a payThrough flag for the cash-in screen. Both values are fixed at
 * construction and exposed through getters.
 */
package net.garvetra.tso.ui.screens.context;

public class CashInContext implements ScreenContext {

	private PaymentContext paymentContext;
	private boolean payThrough;

	public CashInContext(PaymentContext paymentContext, boolean payThrough) {
		super();
		this.paymentContext = paymentContext;
		this.payThrough = payThrough;
	}

	/**
	 * With a single argument, payThrough defaults to false.
	 */
	public CashInContext(PaymentContext paymentContext) {
		this(paymentContext, false);
	}

	public PaymentContext getPaymentContext() {
		return paymentContext;
	}
	
	public boolean isPayThrough() {
		return payThrough;
	}

}
