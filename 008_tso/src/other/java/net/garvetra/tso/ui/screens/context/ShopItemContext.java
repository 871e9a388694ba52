/*
 * Carries a shop item's details and a chosen quantity to an item screen; the quantity defaults to
 * 1 when only the item is given, and it is not validated.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.dto.DtoShopItemDetails;

public class ShopItemContext implements ScreenContext {
    private DtoShopItemDetails item;
    private int quantity = 1;

    public ShopItemContext(DtoShopItemDetails item, int quantity) {
        this.item = item;
        this.quantity = quantity;
    }

    public ShopItemContext(DtoShopItemDetails item) {
        this(item, 1);
    }

    public DtoShopItemDetails getItem() {
        return item;
    }

    public int getQuantity() {
        return quantity;
    }
}
