/*
 * Carries the shop employee for vending screens. The constructor is protected, so only subclasses
 * or code in this package can create one, and getEmployee returns the stored reference.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

public class BaseVendingContext implements ScreenContext {

	protected ShopEmployeesResponse.Employee employee;
	
	protected BaseVendingContext(ShopEmployeesResponse.Employee employee) {
		super();
		this.employee = employee;
	}

	public ShopEmployeesResponse.Employee getEmployee() {
		return employee;
	}

	
}
