/*
 * Extends the vending context with a device id and a shelf number; the employee goes to the parent
 * constructor and both ints stay fixed after construction.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

public class VendingShelfContext extends BaseVendingContext {

	private int shelfNumber;
	private int deviceId;

	public VendingShelfContext(ShopEmployeesResponse.Employee empl, int deviceId, int shelfNumber) {
		super(empl);
		this.shelfNumber = shelfNumber;
		this.deviceId = deviceId;
	}

	/**
	 * Shelf Number (index)
	 */
	public int getShelfNumber() {
		return shelfNumber;
	}

	public int getDeviceId() {
		return deviceId;
	}
}
