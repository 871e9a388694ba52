/*
 * Binds the `tabs` element to exactly the plain panel attributes; only the element name and Java
 * type differ.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="tabs")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTabs extends XmlPanel {

}
