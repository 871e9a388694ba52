/*
 * JAXB mapping of the shop element: an id attribute plus child elements for the system URL, device
 * id, inner device id, device code and periodicity.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "shop")
@XmlAccessorType( XmlAccessType.FIELD )
public class XmlShop {
  /**
   * No name is given, so the attribute name defaults to the field name, id.
   */
  @XmlAttribute(required = true)
  private int id;
  /**
   * The XML element is named system, while the field and its accessors say systemUrl.
   */
  @XmlElement(name = "system", required = true)
  private String systemUrl;
  @XmlElement(name = "deviceId", required = true)
  private int deviceId;
  /**
   * Not required, and stays 0 when the element is absent.
   */
  @XmlElement(name = "deviceInnerId")
  private int deviceInnerId;

  @XmlElement(name = "deviceCode", required = true)
  private String deviceCode;

  /**
   * Keeps 48 when the periodicity element is absent, because JAXB only overwrites fields for
   * elements it finds.
   */
  @XmlElement(name = "periodicity", required = false)
  private int periodicity = 48;

  public int getPeriodicity() {
    return periodicity;
  }
  public void setPeriodicity(int periodicity) {
    this.periodicity = periodicity;
  }

  public int getId() {
    return id;
  }

  public int getDeviceId() {
    return deviceId;
  }

  public String getSystemUrl() {
    return systemUrl;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setSystemUrl(String systemUrl) {
    this.systemUrl = systemUrl;
  }

  public void setDeviceId(int deviceId) {
    this.deviceId = deviceId;
  }

  public String getDeviceCode() {
    return deviceCode;
  }
  public void setDeviceCode(String deviceCode) {
    this.deviceCode = deviceCode;
  }

  public int getDeviceInnerId() {
    return deviceInnerId;
  }
  public void setDeviceInnerId(int deviceInnerId) {
    this.deviceInnerId = deviceInnerId;
  }
}
