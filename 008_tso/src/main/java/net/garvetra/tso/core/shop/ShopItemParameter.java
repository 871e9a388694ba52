package net.garvetra.tso.core.shop;

/**
 * A parameter of the shop items of a category with the values it takes there.
 */
public abstract class ShopItemParameter<T extends FilterValue> {
	protected String name;
	protected T availableValues;

	public ShopItemParameter(String name, T availableValues) {
		super();
		this.name = name;
		this.availableValues = availableValues;
	}

	public String getName() {
		return name;
	}

	public T getAvailableValues() {
		return availableValues;
	}
}
