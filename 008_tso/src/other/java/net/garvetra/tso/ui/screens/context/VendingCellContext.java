/*
 * Identifies one vending cell by shelf and cell number and passes the employee to the
 * BaseVendingContext constructor; both numbers are stored as given, without range checks.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

public class VendingCellContext extends BaseVendingContext {
    private int shelf;
    private int cell;
    private String browseCatId;

    public VendingCellContext(ShopEmployeesResponse.Employee employee, int shelf, int cell) {
        super(employee);
        this.shelf = shelf;
        this.cell = cell;
    }

    public int getShelf() {
        return shelf;
    }

    public int getCell() {
        return cell;
    }

    public String getBrowseCatId() {
        return browseCatId;
    }
}
