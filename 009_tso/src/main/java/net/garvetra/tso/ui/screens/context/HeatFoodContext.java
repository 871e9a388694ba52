/*
 * Mutable holder of one shop item's details; getItem returns null until setItem is called.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.dto.DtoShopItemDetails;

public class HeatFoodContext implements ScreenContext {
    private DtoShopItemDetails item;

    public DtoShopItemDetails getItem() {
        return item;
    }

    public void setItem(DtoShopItemDetails item) {
        this.item = item;
    }
}
