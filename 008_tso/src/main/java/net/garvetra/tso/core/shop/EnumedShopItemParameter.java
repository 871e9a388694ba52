/*
 * A shop item parameter whose availableValues are a set of strings in a FilterListedValue;
 * toString shows its name and those values.
 */
package net.garvetra.tso.core.shop;

public class EnumedShopItemParameter extends ShopItemParameter<FilterListedValue> {

	public EnumedShopItemParameter(String name, FilterListedValue values) {
		super(name, values);
	}

	@Override
	public String toString() {
		return "EnumedShopItemParameter [name=" + name + ", availableValues=" + availableValues + "]";
	}
	
}
