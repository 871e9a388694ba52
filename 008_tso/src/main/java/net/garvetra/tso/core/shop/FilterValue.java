/*
 * Marker interface with no methods, shared by filter value types such as AmountValue and
 * FilterListedValue.
 */
package net.garvetra.tso.core.shop;

public interface FilterValue { }
