/*
 * Root element banners, whose banner children are unmarshalled into XmlBanner objects in document
 * order.
 */
package net.garvetra.tso.config.jaxb.mainscreen;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "banners")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlBanners {
  /**
   * A single-entry XmlElements, which acts the same as a plain XmlElement named banner on the
   * list.
   */
  @XmlElements({
      @XmlElement(name = "banner")
  })
  private List<XmlBanner> banners;

  public List<XmlBanner> getBanners() {
    return banners;
  }
  public void setBanners(List<XmlBanner> banners) {
    this.banners = banners;
  }
}
