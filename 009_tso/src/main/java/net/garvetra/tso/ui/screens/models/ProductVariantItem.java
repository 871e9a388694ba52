/*
 * Contract for a product variant that holds shop item details and a quantity; unless overridden,
 * getItem and getItemDetails return a new empty DTO on each call.
 */
package net.garvetra.tso.ui.screens.models;

import java.math.BigDecimal;

import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;

public interface ProductVariantItem {

    default DtoShopItem getItem() {
        return new DtoShopItem();
    }
    default DtoShopItemDetails getItemDetails() {
        return new DtoShopItemDetails();
    }
    void setItemDetails(DtoShopItem item, BigDecimal qty);
    void setQuantity(BigDecimal quantity);
    void fireModelChanged(int changeType);
    BigDecimal getQuantity();
}
