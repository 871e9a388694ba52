/*
 * Records the basket screen's state: which list is expanded, and the current basket and
 * recommended item indices, each readable through a getter.
 */
package net.garvetra.tso.ui.screens.context;

public class BasketContext implements ScreenContext {

	public enum ExpandMode {
		basket, recommendations
	}

	private ExpandMode mode;
	private int nCurrentBasketItem;
	private int nCurrentRecommendedItem;

	/**
	 * Defaults to the basket list, and both indices keep their int default of 0.
	 */
	public BasketContext() {
		mode = ExpandMode.basket;
	}

	public BasketContext(ExpandMode mode, int nCurrentBasketItem, int nCurrentRecommendedItem) {
		super();
		this.mode = mode;
		this.nCurrentBasketItem = nCurrentBasketItem;
		this.nCurrentRecommendedItem = nCurrentRecommendedItem;
	}

	public ExpandMode getMode() {
		return mode;
	}

	public int getnCurrentBasketItem() {
		return nCurrentBasketItem;
	}

	public int getnCurrentRecommendedItem() {
		return nCurrentRecommendedItem;
	}

}
