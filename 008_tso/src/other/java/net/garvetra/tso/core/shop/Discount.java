/*
 * Holds a discount either as whole percents or as a fixed amount; calculate returns the discount
 * amount for a given total.
 */
package net.garvetra.tso.core.shop;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Discount {

	private Integer percents;
	private BigDecimal value;

	public Discount(Integer percents) {
		super();
		this.percents = percents;
	}

	public Discount(BigDecimal value) {
		super();
		this.value = value;
	}

	public Integer getPercents() {
		return percents;
	}

	public BigDecimal getValue() {
		return value;
	}

	public BigDecimal calculate(BigDecimal totalValue) {
		if (percents != null) {
			// For example, a total of 250.00 at 10 percents gives 2500.00, and dividing by 100
			// with HALF_EVEN at that scale gives 25.00, kept at the total's scale of 2.
			return totalValue.multiply(new BigDecimal(percents)).divide(new BigDecimal(100), RoundingMode.HALF_EVEN).setScale(totalValue.scale());
		} else {
			return value;
		}
	}
	
}
