/*
 * Holds a mutable set of strings as a filter value.
 */
package net.garvetra.tso.core.shop;

import java.util.HashSet;
import java.util.Set;

public class FilterListedValue implements FilterValue {
	
	private Set<String> values;
	
	public FilterListedValue() {
		this(null);
	}
	
	public FilterListedValue(Set<String> values) {
		super();
		// Copies the input, so later changes to the caller's set don't show here, and null yields
		// an empty set.
		this.values = values == null ? new HashSet<>() : new HashSet<>(values);
	}

	public Set<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "FilterListedValue [values=" + values + "]";
	}
	
	public void add(String value) {
		values.add(value);
	}

}
