/*
 * Holds an order's short number and optional long number for the order-check screen. Any number
 * that is not given stays null.
 */
package net.garvetra.tso.ui.screens.context;

public class CheckOrderContext implements ScreenContext {

	private String shortNumber;
	private String longNumber;

	/**
	 * Leaves both numbers null.
	 */
	public CheckOrderContext() {
	}

	public CheckOrderContext(String shortNumber) {
		this(shortNumber, null);
	}

	public CheckOrderContext(String shortNumber, String longNumber) {
		super();
		this.shortNumber = shortNumber;
		this.longNumber = longNumber;
	}

	public String getShortNumber() {
		return shortNumber;
	}

	public String getLongNumber() {
		return longNumber;
	}

}
