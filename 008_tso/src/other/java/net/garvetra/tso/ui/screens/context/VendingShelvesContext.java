/*
 * Keeps a scroll offset for a shelves screen alongside the employee passed to BaseVendingContext;
 * the one-argument constructor starts the offset at 0.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

public class VendingShelvesContext extends BaseVendingContext {

    private int scroll;

    public VendingShelvesContext(ShopEmployeesResponse.Employee employee, int scroll) {
        super(employee);
        this.scroll = scroll;
    }

    public VendingShelvesContext(ShopEmployeesResponse.Employee employee) {
        this(employee, 0);
    }

    public int getScroll() {
        return scroll;
    }
}
