/*
 * Maps a string element to id and text through field access, so JAXB reads and writes the private
 * fields directly. With no setters, values come only from unmarshalling or the two-argument
 * constructor.
 */
package net.garvetra.tso.config.jaxb.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One <string id="..">text</string> of a localization file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlLocalizedString {

	@XmlAttribute(name = "id", required = true)
	private String id;

	@XmlValue
	private String value;

	public XmlLocalizedString() {
	}

	public XmlLocalizedString(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
