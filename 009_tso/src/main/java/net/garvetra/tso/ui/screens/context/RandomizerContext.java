/*
 * Carries a money amount, a basket of shop item details mapped to integer counts, and a size value
 * to a screen; the no-arg constructor leaves zero, an empty HashMap and -1.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.garvetra.tso.dto.DtoShopItemDetails;

public class RandomizerContext implements ScreenContext {
	private BigDecimal amount = BigDecimal.ZERO;
	private Map<DtoShopItemDetails, Integer> basket = new HashMap<>();
	private int size = -1;

	public RandomizerContext() {
		super();
	}

	public RandomizerContext(BigDecimal amount, Map<DtoShopItemDetails, Integer> basket, int size) {
		super();
		this.amount = amount;
		// The caller's map is stored by reference, so later changes to it show through getBasket.
		this.basket = basket;
		this.size = size;
	}

	/**
	 * @return the amount
	 */
	public BigDecimal getAmount() {
		return amount;
	}

	/**
	 * @return the basket
	 */
	public Map<DtoShopItemDetails, Integer> getBasket() {
		return basket;
	}

	/**
	 * @return the randomizer basket size
	 */
	public int getSize() {
		return size;
	}
}
