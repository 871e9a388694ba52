/*
 * Wraps one basket item for the discount screen; the no-argument form leaves it null, so
 * getBasketItem returns null.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.ui.screens.models.BasketModel;

public class DiscountContext implements ScreenContext {

	private BasketModel.AbstractShopBasketItem basketItem;

	public DiscountContext() {

	}

	public DiscountContext(BasketModel.AbstractShopBasketItem basketItem) {
		super();
		this.basketItem = basketItem;
	}

	public BasketModel.AbstractShopBasketItem getBasketItem() {
		return basketItem;
	}

}
