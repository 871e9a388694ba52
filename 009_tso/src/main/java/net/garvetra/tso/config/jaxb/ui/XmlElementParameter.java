package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One <param key value/> of a scheme element, read through XmlElement.getParam.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlElementParameter {
	@XmlAttribute(name = "key", required = true)
	private String key;
	@XmlAttribute(name = "value", required = false)
	private String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
