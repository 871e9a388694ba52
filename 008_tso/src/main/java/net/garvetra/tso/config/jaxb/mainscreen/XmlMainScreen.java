/*
 * Root mainScreen element whose children form one ordered list of mixed item kinds.
 */
package net.garvetra.tso.config.jaxb.mainscreen;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mainScreen")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlMainScreen {
  /**
   * The root element name of each referenced class decides which subclass is built for a child,
   * such as kassa for XmlMainScreenKassa. A new item kind must be listed here and must extend
   * XmlMainScreenItem.
   */
  @XmlElementRefs({
      @XmlElementRef(type = XmlMainScreenPaysRef.class),
      @XmlElementRef(type = XmlMainScreenShopRef.class),
      @XmlElementRef(type = XmlMainScreenKassa.class),
      @XmlElementRef(type = XmlMainScreenShopItemRef.class)
  })
  private List<XmlMainScreenItem> items;

  public List<XmlMainScreenItem> getItems() {
    return items;
  }

  public void setItems(List<XmlMainScreenItem> items) {
    this.items = items;
  }

}
