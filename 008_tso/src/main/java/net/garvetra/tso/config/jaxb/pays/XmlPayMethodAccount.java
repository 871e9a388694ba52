package net.garvetra.tso.config.jaxb.pays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The account number a pay method asks for: its input type, title key, display pattern and an
 * optional validator.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPayMethodAccount {
  @XmlAttribute(name="type", required = true)
  private FieldType type;

  /** Id of the account field on the server. */
  @XmlAttribute(name="id")
  private String id;

  @XmlElement(name="title")
  private String title;

  @XmlElement(name="pattern", required = false)
  private String pattern;

  /**
   * Null when any value is accepted.
   */
  @XmlElement(name="validator", required = false)
  private XmlFieldValidator validator;

  public String getId() {
    return id;
  }

  public FieldType getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public String getPattern() {
    return pattern;
  }

  public XmlFieldValidator getValidator() {
    return validator;
  }
}
