/*
 * JAXB mapping of one payment method. Its id, slug, enabled and phone come from attributes, while
 * currency, account, commission and title are child elements. isVisible is not bound to XML and is
 * held only in memory.
 */
package net.garvetra.tso.config.jaxb.pays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPayMethod {

  @XmlAttribute(name = "id", required = true)
  private int id;

  @XmlAttribute(name = "slug", required = false)
  private String slug;

  /**
   * The initializer value true stays when the enabled attribute is absent, because JAXB only
   * overwrites fields for attributes it finds.
   */
  @XmlAttribute(name = "enabled", required = false)
  private boolean enabled = true;

  @XmlElement(name="currency", required=true)
  private String currency;

  @XmlElement(name="account", required=false)
  private XmlPayMethodAccount account;

  /**
   * Optional, and null when the method has no commission element.
   */
  @XmlElement(name="commission", required = false)
  private XmlCommission commission;

  @XmlElement(name="title")
  private String title;

  /**
   * Defaults to false and has only a getter, so only the XML attribute sets it.
   */
  @XmlAttribute(name="phone", required = false)
  private boolean phone;

  /**
   * Not stored: the pay type screen hides a method for the current order by clearing it.
   */
  @XmlTransient
  public boolean isVisible = true;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public XmlCommission getCommission() {
    return commission;
  }
  public void setCommission(XmlCommission commission) {
    this.commission = commission;
  }

  public XmlPayMethodAccount getAccount() {
    return account;
  }

  public void setAccount(XmlPayMethodAccount account) {
    this.account = account;
  }

  public String getCurrency() {
    return currency;
  }
  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getSlug() {
    return slug;
  }

  public void setSlug(String slug) {
    this.slug = slug;
  }

  public boolean isPhone() {
    return phone;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
