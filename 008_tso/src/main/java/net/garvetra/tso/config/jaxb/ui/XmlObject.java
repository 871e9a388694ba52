/*
 * Maps object elements with only the generic XmlElement attributes: id, background, constraint,
 * class, model, params and tab.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="object")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlObject extends XmlElement {
	
}
