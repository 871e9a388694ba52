/*
 * Main screen item for a kassa element; it adds no fields, so only its element name sets it apart.
 */
package net.garvetra.tso.config.jaxb.mainscreen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "kassa")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlMainScreenKassa extends XmlMainScreenItem {
}
