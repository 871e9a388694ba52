package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Button bound to the toggleButton element. Buttons with the same group in one panel are
 * exclusive.
 */
@XmlRootElement(name="toggleButton")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlToggleButton extends XmlButton {

	@XmlAttribute(name="group", required=false)
	private String group;

	public String getGroup() {
		return group;
	}
}
