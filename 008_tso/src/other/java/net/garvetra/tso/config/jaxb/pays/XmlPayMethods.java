/*
 * Root methods element whose repeated method children become XmlPayMethod objects in document
 * order. There is a getter but no setter, so JAXB fills the list through the field.
 */
package net.garvetra.tso.config.jaxb.pays;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "methods")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPayMethods {
  @XmlElement(name="method")
  private List<XmlPayMethod> methods;

  public List<XmlPayMethod> getMethods() {
    return methods;
  }

}
