/*
 * Root catalog element that holds provider groups and providers, each list inside its own wrapper
 * element. Once JAXB has read the catalog, afterUnmarshal links every provider to the group whose
 * id equals its groupId, and later code reads that link through XmlProvider.getGroup. Lookups by
 * id are linear scans that return the first match.
 */
package net.garvetra.tso.config.jaxb.pays;

import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import net.garvetra.tso.UiSchemeErrorException;

@XmlRootElement(name = "catalog")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlProvidersCatalog {
  @XmlElementWrapper(name="groups", required = false)
  @XmlElements({
      @XmlElement(name = "group")
  })
  private List<XmlProvidersGroup> groups;

  @XmlElementWrapper(name="providers", required = false)
  @XmlElements({
      @XmlElement(name = "provider")
  })
  private List<XmlProvider> providers;

  public XmlProvidersCatalog() {
  }

  public XmlProvidersCatalog(List<XmlProvidersGroup> groups, List<XmlProvider> providers) {
    this.groups = groups;
    this.providers = providers;
  }

  public List<XmlProvidersGroup> getGroups() {
    return groups;
  }
  public void setGroups(List<XmlProvidersGroup> groups) {
    this.groups = groups;
  }

  public List<XmlProvider> getProviders() {
    return providers;
  }
  public void setProviders(List<XmlProvider> providers) {
    this.providers = providers;
  }

  public XmlProvidersGroup getGroup(int groupId) {
    if (groups == null) {
      return null;
    }
    for (XmlProvidersGroup g: groups) {
      if (g.getId() == groupId) {
        return g;
      }
    }
    return null;
  }

  public XmlProvider getProvider(int id) {
    if (providers == null || providers.isEmpty()) {
      return null;
    }
    for (XmlProvider p: providers) {
      if (p.getId() == id) {
        return p;
      }
    }
    return null;
  }

  /**
   * JAXB calls this by name after the catalog's content is read. A provider with an unknown
   * groupId raises UiSchemeErrorException; for example, groupId 5 against groups 1 and 2 gives the
   * message Group 5 not found.
   */
  public void afterUnmarshal(Unmarshaller u, Object parent) throws UiSchemeErrorException {
    for (XmlProvider p: providers) {
      boolean found = false;
      for (XmlProvidersGroup g : groups) {
        if (g.getId() == p.getGroupId()) {
          found = true;
          p.setGroup(g);
          // Stops at the first group with that id, so when group ids repeat the earlier group
          // wins.
          break;
        }
      }
      if (!found) {
        throw new UiSchemeErrorException("Group " + p.getGroupId() + " not found");
      }
    }
  }

}
