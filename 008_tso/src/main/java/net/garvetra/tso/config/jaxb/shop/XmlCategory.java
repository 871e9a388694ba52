package net.garvetra.tso.config.jaxb.shop;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A category element of the yml catalog; the element text is the category name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCategory {
	@XmlAttribute(name="id", required=true)
	private String id;

	/**
	 * Null for a top-level category.
	 */
	@XmlAttribute(name="parentId")
	private String parentId;

	@XmlValue
	private String name;
}
