/*
 * Computes a commission from a tiered schedule that JAXB reads from repeated range elements. Both
 * calculateForward and calculateBackward first call findRange to pick the tier for the amount,
 * then combine that tier's percentage and fixed fee. Equality and hashing look only at the range
 * list.
 */
package net.garvetra.tso.config.jaxb.pays;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType ( value = XmlAccessType.FIELD )
public class XmlCommission {
	@XmlElement(name = "range")
	private List<XmlCommissionRange> ranges;
	
	
	public XmlCommission() {
	}
	
	
	public XmlCommission(final List<XmlCommissionRange> ranges) {
		super();
		this.ranges = ranges;
	}


	public List<XmlCommissionRange> getRanges() {
		return ranges;
	}


	public void setRanges(final List<XmlCommissionRange> ranges) {
		this.ranges = ranges;
	}


	
	// Returns zero when no tier matches. The percentage is divided by 100, rounded to as many
	// significant digits as the input has, and the fixed fee is then added: 200.00 at 2.5 with
	// fixed 1.00 gives 5 + 1 = 6.
	public BigDecimal calculateForward(final BigDecimal value) {
		final XmlCommissionRange range = findRange(value);
		BigDecimal result = BigDecimal.ZERO;
		if( range == null )
			return result;
		if( range.getValue() != null )
			result = value.multiply(range.getValue()).divide(new BigDecimal("100"), new MathContext(value.precision(), RoundingMode.HALF_EVEN));
		if( range.getFixed() != null )
			result = result.add(range.getFixed());
		return result;
	}
	
	
	
	// Expects ranges to be set and sorted by ascending lower bound. Scanning from the end returns
	// the last tier whose from is at or below the amount. With bounds 0 and 100, an amount of 100
	// gets the second tier, and an amount below every bound gets null.
	public XmlCommissionRange findRange(final BigDecimal amount) {
		for(int i = ranges.size()-1; i>=0; i--)
			if( ranges.get(i).getFrom().compareTo(amount)  <= 0 )
				return ranges.get(i);			
		return null;
	}
	
	// Percentage part is taken from the gross amount, given the net amount
	public BigDecimal calculateBackward(final BigDecimal value) {
		// The tier is chosen by the net amount. The fee is fixed plus net × p / (100 − p), kept at
		// the net amount's scale: 97.50 at 2.5 gives 2.50. A rate of exactly 100 throws
		// ArithmeticException.
		final XmlCommissionRange range = findRange(value);
		BigDecimal result = BigDecimal.ZERO.setScale(value.scale());
		if( range == null )
			return result;
		if( range.getFixed() != null )
			result = range.getFixed();
		if( range.getValue() != null )
			result = result.add(value.multiply(range.getValue()).divide(new BigDecimal("100").subtract(range.getValue()), RoundingMode.HALF_EVEN).setScale(value.scale(), RoundingMode.HALF_EVEN));
		return result;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ranges == null) ? 0 : ranges.hashCode());
		return result;
	}


	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final XmlCommission other = (XmlCommission) obj;
		if (ranges == null) {
			if (other.ranges != null) {
				return false;
			}
		} else if (!ranges.equals(other.ranges)) {
			return false;
		}
		return true;
	}
}
