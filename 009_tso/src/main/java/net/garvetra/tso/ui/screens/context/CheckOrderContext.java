/*
 * Screen context holding an order's short number and an optional full order number, fixed once
 * constructed.
 */
package net.garvetra.tso.ui.screens.context;

public class CheckOrderContext implements ScreenContext {

	public CheckOrderContext() {
	}

	public CheckOrderContext(String shortNumber) {
		// Delegates with a null order number, so getLongNumber then returns null.
		this(shortNumber, null);
	}

	public CheckOrderContext(String shortNumber, String orderNumber) {
		this.shortNumber = shortNumber;
		this.orderNumber = orderNumber;
	}

	public String getShortNumber() {
		return shortNumber;
	}

	public String getLongNumber() {
		return orderNumber;
	}

	private String shortNumber;
	private String orderNumber;


}
