/*
 * JAXB mapping of a banner element: a required id plus an optional click type and target id, all
 * read as attributes.
 */
package net.garvetra.tso.config.jaxb.mainscreen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "banner")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlBanner {
  /**
   * Constant names are matched against the type attribute text, so their spelling and case are
   * part of the XML format.
   */
  public enum ClickType {
    shop,
    shopCategory,
    provider,
    providersGroup
  }

  @XmlAttribute(name="id", required = true)
  private String id;

  /**
   * Left null when the type attribute is absent.
   */
  @XmlAttribute(name="type", required = false)
  private ClickType clickType;

  @XmlAttribute(name = "targetId", required = false)
  private String targetId;

  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }

  public ClickType getClickType() {
    return clickType;
  }

  public void setClickType(ClickType clickType) {
    this.clickType = clickType;
  }

  public String getTargetId() {
    return targetId;
  }
  public void setTargetId(String targetId) {
    this.targetId = targetId;
  }
}
