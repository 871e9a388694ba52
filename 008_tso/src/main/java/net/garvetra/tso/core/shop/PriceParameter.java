/*
 * A ranged parameter with the fixed name _price and null units, so every price filter uses the
 * same name.
 */
package net.garvetra.tso.core.shop;

public class PriceParameter extends RangedShopItemParameter {

	public static final String META_NAME = "_price";
	
	public PriceParameter(FilterRangedValue values) {
		super(META_NAME, null, values);
	}

	@Override
	public String toString() {
		return "PriceParameter [name=" + name + ", availableValues=" + availableValues + "]";
	}

}
