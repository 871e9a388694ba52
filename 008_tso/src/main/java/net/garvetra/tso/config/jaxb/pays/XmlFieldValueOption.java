package net.garvetra.tso.config.jaxb.pays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One choice of a select field: the value sent and the title id of its caption
 * ("field.option.<title>" in the pays strings).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFieldValueOption {
  @XmlAttribute(name="value", required = true)
  private String value;

  @XmlAttribute(name="title", required = true)
  private String title;

  public XmlFieldValueOption() {
  }

  public XmlFieldValueOption(String value, String title) {
    this.value = value;
    this.title = title;
  }

  public String getValue() {
    return value;
  }

  public String getTitle() {
    return title;
  }

  public String getTitleStringKey() {
    return "field.option." + title;
  }
}
