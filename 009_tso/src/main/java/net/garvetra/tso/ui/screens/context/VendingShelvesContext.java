/*
 * Extends the vending context with a device and a scroll position, both fixed after construction;
 * the one-argument constructor sets both to 0.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

public class VendingShelvesContext extends BaseVendingContext {

	private int device;
	private int scroll;

	/**
	 * The device argument comes before scroll.
	 */
	public VendingShelvesContext(ShopEmployeesResponse.Employee empl, int device, int scroll) {
		super(empl);
		this.scroll = scroll;
		this.device = device;
	}

	public VendingShelvesContext(ShopEmployeesResponse.Employee empl) {
		this(empl, 0, 0);
	}

	public int getScroll() {
		return scroll;
	}

	public int getDevice() {
		return device;
	}

}
