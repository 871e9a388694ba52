/*
 * JAXB mapping of one payment provider: the attributes id, enabled, groupId, currency and
 * amountRequired, localized short and full names, a server name, and a fields wrapper of input
 * field definitions. group is not read from XML; XmlProvidersCatalog sets it after unmarshalling
 * by matching groupId, so it stays null for a provider built any other way. currency falls back to
 * RUB only when the attribute is missing from the XML.
 */
package net.garvetra.tso.config.jaxb.pays;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.garvetra.tso.config.jaxb.common.XmlLangSet;

@XmlRootElement(name = "provider")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlProvider {
  @XmlAttribute(name = "id", required = true)
  private int id;

  @XmlAttribute(name = "enabled", required = true)
  private boolean enabled;

  @XmlElement(name="shortName", required = false)
  private XmlLangSet shortName;

  @XmlElement(name="serverName")
  private String serverName;

  @XmlElement(name="fullName",  required = false)
  private XmlLangSet fullName;

  @XmlAttribute(name="groupId",  required = true)
  private int groupId;

  @XmlAttribute(name="currency", required = false)
  private String currency = "RUB";

  @XmlAttribute(name="amountRequired", required = false)
  private boolean amountRequired;

  /**
   * The field elements must sit inside a fields wrapper element; field elements placed directly
   * under provider are not collected here.
   */
  @XmlElementWrapper(name = "fields")
  @XmlElements({
      @XmlElement(name = "field")
  })
  private List<XmlProviderField> fields;

  @XmlTransient
  private XmlProvidersGroup group;

  /**
   * Leaves shortName, fullName and group null, and takes currency from the argument, replacing the
   * RUB default.
   */
  public XmlProvider(int id, String serverName, boolean enabled, int groupId, String currency, boolean amountRequired, List<XmlProviderField> fields) {
    this.id = id;
    this.serverName = serverName;
    this.enabled = enabled;
    this.groupId = groupId;
    this.currency = currency;
    this.amountRequired = amountRequired;
    this.fields = fields;
  }

  /**
   * No-argument constructor that JAXB uses to create the instance before filling its fields.
   */
  public XmlProvider() {
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public XmlLangSet getShortName() {
    return shortName;
  }
  public void setShortName(XmlLangSet shortName) {
    this.shortName = shortName;
  }

  public XmlLangSet getFullName() {
    return fullName;
  }
  public void setFullName(XmlLangSet fullName) {
    this.fullName = fullName;
  }

  public int getGroupId() {
    return groupId;
  }
  public void setGroupId(int groupId) {
    this.groupId = groupId;
  }

  public List<XmlProviderField> getFields() {
    return fields;
  }
  public void setFields(List<XmlProviderField> fields) {
    this.fields = fields;
  }

  public String getCurrency() {
    return currency;
  }
  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public XmlProvidersGroup getGroup() {
    return group;
  }
  public void setGroup(XmlProvidersGroup group) {
    this.group = group;
  }

  public boolean isAmountRequired() {
    return amountRequired;
  }
  public void setAmountRequired(boolean amountRequired) {
    this.amountRequired = amountRequired;
  }

  /**
   * Builds a lookup key from the numeric id, so id 42 gives provider.42.full; the fullName field
   * is not read.
   */
  public String getFullNameStringKey() {
    return "provider." + id + ".full";
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }
}
