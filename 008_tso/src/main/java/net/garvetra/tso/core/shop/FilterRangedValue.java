package net.garvetra.tso.core.shop;

/**
 * Filter value for a numeric range; a null bound leaves that side open.
 */
public class FilterRangedValue implements FilterValue {
	private Double min;
	private Double max;

	public FilterRangedValue(Double min, Double max) {
		super();
		this.min = min;
		this.max = max;
	}

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	@Override
	public String toString() {
		return "FilterRangedValue [min=" + min + ", max=" + max + "]";
	}
}
