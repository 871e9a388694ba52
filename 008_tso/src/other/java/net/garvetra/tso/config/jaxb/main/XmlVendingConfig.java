/*
 * Device section for a vending unit: a required driver attribute, an optional shelves wrapper of
 * shelf elements, and settings read from a serial element. getShelf finds a shelf by its pos
 * attribute.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType( XmlAccessType.FIELD )
public class XmlVendingConfig implements XmlDeviceSection {
  @XmlElementWrapper(name="shelves", required = false)
  @XmlElement(name = "shelf")
  private List<XmlShelfConfig> shelves;
  /**
   * Part of the XmlDeviceSection contract, which is why the accessors below are overrides.
   */
  @XmlAttribute(name="driver", required = true)
  private String driverClassName;

  @XmlElement(name = "serial")
  private XmlSerialSettings serialSettings;

  public List<XmlShelfConfig> getShelves() {
    return shelves;
  }

  public void setShelves(List<XmlShelfConfig> shelves) {
    this.shelves = shelves;
  }

  @Override
  public String getDriverClassName() {
    return driverClassName;
  }
  @Override
  public void setDriverClassName(String driverClassName) {
    this.driverClassName = driverClassName;
  }

  /**
   * Linear search on XmlShelfConfig.getPos that returns the first shelf at position n, or null
   * when the list is missing, empty or has no match.
   */
  public XmlShelfConfig getShelf(int n) {
    if (shelves == null || shelves.isEmpty()) {
      return null;
    }
    for (XmlShelfConfig shelf: shelves) {
      if (shelf.getPos() == n) {
        return shelf;
      }
    }
    return null;
  }

  public void setSerialSettings(XmlSerialSettings serialSettings) {
    this.serialSettings = serialSettings;
  }
  public XmlSerialSettings getSerialSettings() {
    return serialSettings;
  }
}
