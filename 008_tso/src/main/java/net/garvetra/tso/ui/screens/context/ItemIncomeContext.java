/*
 * Describes one goods-income entry: the shop item, the quantity, the income price and the in-stock
 * text. The no-argument constructor builds a placeholder that isEmptyContext reports, so screens
 * can tell "nothing chosen" apart from a real entry.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.dto.DtoShopItem;

public class ItemIncomeContext implements ScreenContext {

	private DtoShopItem item;
	private int quantity;
	private long incomePrice;
	private String inStock;
	private boolean emptyContext;

	/**
	 * Delegates with a null item, zero quantity and price, and "-" as the in-stock text. It then
	 * marks the context empty, a flag the four-argument constructor leaves false.
	 */
	public ItemIncomeContext() {
		this(null, 0, 0, "-");
		emptyContext = true;
	}

	public ItemIncomeContext(DtoShopItem item, int quantity, long incomePrice, String inStock) {
		super();
		this.item = item;
		this.quantity = quantity;
		this.incomePrice = incomePrice;
		this.inStock = inStock;
	}
	
	
	public boolean isEmptyContext() {
		return emptyContext;
	}

	public DtoShopItem getItem() {
		return item;
	}

	public int getQuantity() {
		return quantity;
	}

	public long getIncomePrice() {
		return incomePrice;
	}

	public String getInStock() {
		return inStock;
	}

}
