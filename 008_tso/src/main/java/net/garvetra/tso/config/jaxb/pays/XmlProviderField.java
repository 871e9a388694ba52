/*
 * JAXB mapping of one provider input field. id (stored as name), serverId and type are attributes,
 * while title, pattern, validators, an optional transform and select options are child elements.
 * Option lookup and the title string key are derived from these values.
 */
package net.garvetra.tso.config.jaxb.pays;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlProviderField {
  /**
   * The XML id attribute is kept in the name field, so getName returns the id text.
   */
  @XmlAttribute(name="id", required = true)
  private String name;

  @XmlAttribute(name="serverId")
  private String serverId;

  @XmlElement(name="title", required=false)
  private String title;

  /**
   * Must spell one of the FieldType constants exactly.
   */
  @XmlAttribute(name="type", required = true)
  private FieldType fieldType;

  @XmlElement(name="pattern",  required = false)
  private String pattern;

  /**
   * Repeated validator elements sit directly under field, with no wrapper, and are kept in
   * document order.
   */
  @XmlElement(name="validator",  required = false)
  private List<XmlFieldValidator> validators;

  @XmlElement(name="transform",  required = false)
  private XmlFieldTransform transform;

  @XmlElement(name="option")
  private List<XmlFieldValueOption> options;

  public XmlProviderField() {
  }

  public XmlProviderField(String name, String serverId, String title, FieldType fieldType, String pattern, List<XmlFieldValidator> validators, XmlFieldTransform transform, List<XmlFieldValueOption> options) {
    this.name = name;
    this.serverId = serverId;
    this.title = title;
    this.fieldType = fieldType;
    this.pattern = pattern;
    this.validators = validators;
    this.transform = transform;
    this.options = options;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public FieldType getFieldType() {
    return fieldType;
  }

  public void setFieldType(FieldType fieldType) {
    this.fieldType = fieldType;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public List<XmlFieldValidator> getValidators() {
    return validators;
  }

  public void setValidators(List<XmlFieldValidator> validators) {
    this.validators = validators;
  }

  public XmlFieldTransform getTransform() {
    return transform;
  }

  public void setTransform(XmlFieldTransform transform) {
    this.transform = transform;
  }

  public List<XmlFieldValueOption> getOptions() {
    return options;
  }

  public void setOptions(List<XmlFieldValueOption> options) {
    this.options = options;
  }

  /**
   * Returns the first option whose value equals the given text, or null when there are no options
   * or no match.
   */
  public XmlFieldValueOption getOption(String value) {
    if (options == null) {
      return null;
    }
    for (XmlFieldValueOption o: options) {
      if (o.getValue().equals(value)) {
        return o;
      }
    }
    return null;
  }

  /**
   * The key comes from serverId, not the id attribute: serverId 7 gives field.title.7, and an
   * absent serverId gives field.title.null through string concatenation.
   */
  public String getNameStringKey() {
    return "field.title."+serverId;
  }

  public String getServerId() {
    return serverId;
  }
}
