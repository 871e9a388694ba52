/*
 * Commission rules built from ranges. findRange scans from the end, so the last range whose from
 * does not exceed the amount wins, which makes ranges depend on being listed in ascending from
 * order. Both calculations return zero when no range applies.
 */
package net.garvetra.tso.config.jaxb.pays;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCommission {

  @XmlElement(name = "range")
  private List<XmlCommissionRange> ranges;

  public XmlCommission() {
  }

  public XmlCommission(List<XmlCommissionRange> ranges) {
    this.ranges = ranges;
  }

  public List<XmlCommissionRange> getRanges() {
    return ranges;
  }
  public void setRanges(List<XmlCommissionRange> ranges) {
    this.ranges = ranges;
  }

  /**
   * With a range value of 2 and fixed of 10, the amount 500 gives 500*2/100 = 10, rounded to 3
   * significant digits because 500 has precision 3, then adds 10 for a result of 20.
   */
  public BigDecimal calculateForward(BigDecimal value) {
    XmlCommissionRange range = findRange(value);
    BigDecimal result = BigDecimal.ZERO;
    if (range == null) {
      return  result;
    }
    if (range.getValue() != null) {
      result = value.multiply(range.getValue()).divide(new BigDecimal("100"), new MathContext(value.precision(), RoundingMode.HALF_EVEN));
    }
    if (range.getFixed() != null) {
      result = result.add(range.getFixed());
    }
    return result;
  }

  public XmlCommissionRange  findRange(BigDecimal amount) {
    for (int i = ranges.size()-1; i>=0; i--) {
      if (ranges.get(i).getFrom().compareTo(amount) <= 0) {
        return ranges.get(i);
      }
    }
    return null;
  }

  /**
   * Applies percent p as value*p/(100-p), rounded to the amount's scale, then adds fixed; for
   * example, 98.00 at 2 percent with no fixed part gives 2.00.
   */
  public BigDecimal calculateBackward(BigDecimal value) {
    XmlCommissionRange range = findRange(value);
    BigDecimal result = BigDecimal.ZERO.setScale(value.scale());
    if (range == null) {
      return  result;
    }
    if (range.getFixed() != null) {
      result = range.getFixed();
    }
    if (range.getValue() != null) {
      result = result.add(value.multiply(range.getValue()).divide(new BigDecimal("100").subtract(range.getValue()), RoundingMode.HALF_EVEN).setScale(value.scale(), RoundingMode.HALF_EVEN));
    }
    return result;
  }
}
