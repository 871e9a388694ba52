/*
 * Wraps one BigDecimal amount as a FilterValue; the value is set once and only read afterwards.
 */
package net.garvetra.tso.core.shop;

import java.math.BigDecimal;

public class AmountValue implements FilterValue {

	private BigDecimal value;
	
	public AmountValue(BigDecimal value) {
		super();
		this.value = value;
	}

	public BigDecimal getValue() {
		return value;
	}
	
}
