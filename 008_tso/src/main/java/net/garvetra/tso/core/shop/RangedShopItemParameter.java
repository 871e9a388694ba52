/*
 * A shop item parameter whose available values are a FilterRangedValue, plus a units label that
 * may be null, as PriceParameter passes none.
 */
package net.garvetra.tso.core.shop;

public class RangedShopItemParameter extends ShopItemParameter<FilterRangedValue> {
	
	private String units;

	public RangedShopItemParameter(String name, String units, FilterRangedValue values) {
		super(name, values);
		this.units = units;
	}

	public String getUnits() {
		return units;
	}

	@Override
	public String toString() {
		return "RangedShopItemParameter [name=" + name + ", availableValues=" + availableValues + ", units=" + units + "]";
	}
	
}
