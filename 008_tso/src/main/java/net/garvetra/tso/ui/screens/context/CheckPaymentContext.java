/*
 * Carries a payment id for the payment-check screen. The no-argument form stores an empty string,
 * so that constructor never leaves the id null.
 */
package net.garvetra.tso.ui.screens.context;

public class CheckPaymentContext implements ScreenContext {

	private String paymentId;

	public CheckPaymentContext() {
		this.paymentId = "";
	}

	public CheckPaymentContext(String paymentId) {
		super();
		this.paymentId = paymentId;
	}

	public String getPaymentId() {
		return paymentId;
	}

}
