package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Element bound to include: puts the scheme panel with id ref in its place.
 */
@XmlRootElement(name="include")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlInclude extends XmlElement {

	@XmlAttribute(name="ref", required=true)
	private String refId;

	public String getRefId() {
		return refId;
	}
}
