/*
 * Maps the checkBox root element onto the inherited XmlToggleButton fields and adds none of its
 * own.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="checkBox")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCheckBox extends XmlToggleButton {
	
}
