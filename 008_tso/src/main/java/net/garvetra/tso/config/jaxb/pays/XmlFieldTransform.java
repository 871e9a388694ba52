package net.garvetra.tso.config.jaxb.pays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Rewrites an entered value before it is sent: every match of regex becomes replace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFieldTransform {
  @XmlAttribute(name="regex", required = true)
  private String regex;

  @XmlAttribute(name="replace", required = true)
  private String replace;

  public String getRegex() {
    return regex;
  }

  public String getReplace() {
    return replace;
  }
}
