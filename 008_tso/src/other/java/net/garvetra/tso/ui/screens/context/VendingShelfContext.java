/*
 * Identifies one vending shelf by its number and hands the employee to the BaseVendingContext
 * constructor; the number is stored without checks.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

public class VendingShelfContext extends BaseVendingContext {
    private int shelfNumber;

    public VendingShelfContext(ShopEmployeesResponse.Employee employee, int shelfNumber) {
        super(employee);
        this.shelfNumber = shelfNumber;
    }

    public int getShelfNumber() {
        return shelfNumber;
    }
}
