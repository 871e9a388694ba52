/*
 * Counts quantity per shop item, keyed by item id through DtoShopItem.equals; addItem adds to an
 * existing count, removeItem subtracts one and drops the key at 1.
 */
package net.garvetra.tso.dto;

import java.util.HashMap;

public class ItemsSet extends HashMap<DtoShopItem, Integer> {

	public ItemsSet() {}
	
	public ItemsSet(ItemsSet items) {
		super(items);
	}

	public void addItem(DtoShopItem item) {
		addItem(item, 1);
	}
	
	public void addItem(DtoShopItem item, int quantity) {
		if (!containsKey(item)) {
			put(item, quantity);
		} else
			put(item, get(item) + quantity);

	}
	
	public void removeItem(DtoShopItem item) {
		Integer n = get(item);
		if (n == null)
			return;
		if (n == 1)
			remove(item);
		else
			put(item, n - 1);
	}
}
