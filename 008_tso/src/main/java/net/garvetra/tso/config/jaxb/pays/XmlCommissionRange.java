/*
 * One commission band: from is the lowest amount it covers, value is a percentage and fixed is an
 * absolute addition, and either of the last two may be absent.
 */
package net.garvetra.tso.config.jaxb.pays;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCommissionRange {
  @XmlAttribute(name = "from", required = true)
  private BigDecimal from;

  /**
   * Null when the attribute is absent, and XmlCommission then adds no percentage part.
   */
  @XmlAttribute(name = "value", required = false)
  private BigDecimal value;

  /**
   * Has a getter but no setter, so only JAXB or the three-argument constructor sets it.
   */
  @XmlAttribute(name = "fixed", required = false)
  private BigDecimal fixed;

  public BigDecimal getFrom() {
    return from;
  }

  public XmlCommissionRange() {
  }

  public XmlCommissionRange(BigDecimal from, BigDecimal value, BigDecimal fixed) {
    this.from = from;
    this.value = value;
    this.fixed = fixed;
  }

  public void setFrom(BigDecimal from) {
    this.from = from;
  }

  public BigDecimal getValue() {
    return value;
  }

  public void setValue(BigDecimal value) {
    this.value = value;
  }

  public BigDecimal getFixed() {
    return fixed;
  }
}
