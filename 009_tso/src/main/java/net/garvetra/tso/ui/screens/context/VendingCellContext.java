/*
 * Extends the vending context with a device id, shelf, cell and a num string for one cell; the
 * employee goes to the parent constructor, and all getters return values fixed at construction.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

public class VendingCellContext extends BaseVendingContext {
    private int shelf;
    private int cell;
    private String browseCatId;
    private int deviceId;
    private String num;

    /**
     * The int arguments come in the order device, shelf, cell, unlike the field order, so
     * positional callers must follow this order.
     */
    public VendingCellContext(ShopEmployeesResponse.Employee empl, int deviceId, int shelf, int cell, String num) {
        super(empl);
        this.shelf = shelf;
        this.cell = cell;
        this.deviceId = deviceId;
        this.num = num;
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

    public int getDeviceId() {
        return deviceId;
    }

    public String getNum() {
        return num;
    }
}
