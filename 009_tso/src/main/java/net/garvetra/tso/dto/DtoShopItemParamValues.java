package net.garvetra.tso.dto;

/**
 * One parameter of a shop item (a row of shop_item_params): name, unit and value.
 */
public class DtoShopItemParamValues {
	private String name;
	private String unit;
	private String value;

	public DtoShopItemParamValues(String name, String unit, String value) {
		this.name = name;
		this.unit = unit;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public String getValue() {
		return value;
	}
}
