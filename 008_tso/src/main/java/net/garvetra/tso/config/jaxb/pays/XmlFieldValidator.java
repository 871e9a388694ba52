package net.garvetra.tso.config.jaxb.pays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A check of an entered value: the whole value must match mask. message is a localization key
 * shown when it does not. With source set, mask is matched against source with every {field}
 * replaced by that field's value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFieldValidator {
  @XmlAttribute(name="mask", required = true)
  private String mask;

  @XmlAttribute(name="message")
  private String message;

  @XmlAttribute(name="source")
  private String source;

  public XmlFieldValidator() {
  }

  public XmlFieldValidator(String mask, String message, String source) {
    this.mask = mask;
    this.message = message;
    this.source = source;
  }

  public String getMask() {
    return mask;
  }

  public String getMessage() {
    return message;
  }

  public String getSource() {
    return source;
  }
}
