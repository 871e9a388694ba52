/*
 * Holds one advertisement entry that JAXB reads from an item element: a required text, an optional
 * picture reference and a hot flag, all read through getters.
 */
package net.garvetra.tso.config.jaxb.commercials;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCommercial {

	/**
	 * Primitive, so a missing hot attribute reads as false.
	 */
	@XmlAttribute(name = "hot")
	private boolean hot;

	@XmlElement(name = "text", required = true)
	private String text;

	@XmlElement(name = "picture", required = false)
	private String picture;

	public boolean isHot() {
		return hot;
	}

	public String getText() {
		return text;
	}

	public String getPicture() {
		return picture;
	}
}
