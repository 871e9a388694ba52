/*
 * Names the basket item that a discount screen works on. The no-argument constructor leaves it
 * null, so getBasketItem can return null.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;

public class DiscountContext implements ScreenContext {
    private AbstractShopBasketItem basketItem;

    public DiscountContext() {
    }

    public DiscountContext(AbstractShopBasketItem basketItem) {
        this.basketItem = basketItem;
    }

    public AbstractShopBasketItem getBasketItem() {
        return basketItem;
    }
}
