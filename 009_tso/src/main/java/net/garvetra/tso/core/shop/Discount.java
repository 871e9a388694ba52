/*
 * Holds a discount given either as a percentage or as a fixed sum, and calculate turns it into an
 * amount for a total. Percents, when set, take precedence over the fixed value.
 */
package net.garvetra.tso.core.shop;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Скидка в процентах или фиксированной суммой
 *
 */
public class Discount {

	private Integer percents;

	private BigDecimal value = null;

	public Discount(Integer percents) {
		this.percents = percents;
	}

	public Discount(BigDecimal value) {
		this.value = value;
	}

	public Integer getPercents() {
		return percents;
	}

	public void setPercents(Integer percents) {
		this.percents = percents;
	}

	public BigDecimal getValue() {
		return value;
	}

	public BigDecimal calculate(BigDecimal totalValue) {
		if (percents != null) {
			// For example, 250.00 at 10 percent gives 2500.00, divided by 100 to 25.00, keeping
			// the total's scale.
			return totalValue.multiply(new BigDecimal(percents)).divide(new BigDecimal(100), RoundingMode.HALF_EVEN).setScale(totalValue.scale());
		} else {
			// The fixed sum is returned as is, whatever the total.
			return value;
		}
	}

	@Override
	public String toString() {
		return "Discount [percents=" + percents
				+ ", value=" + value
				+ ", ibonusDiscountSum=" + "]";
	}


}
