/*
 * Passes one employee from the shop employees response on to a service menu screen; the value is
 * stored and returned as given.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

public class ServiceMenuContext implements ScreenContext {
    private ShopEmployeesResponse.Employee employee;

    public ServiceMenuContext(ShopEmployeesResponse.Employee employee) {
        this.employee = employee;
    }

    public ShopEmployeesResponse.Employee getEmployee() {
        return employee;
    }
}
