/*
 * JAXB binding of one catalog offer. id and available are attributes, while name, price,
 * currencyId and categoryId are child elements, all read through the private fields because the
 * class has no accessors.
 */
package net.garvetra.tso.config.jaxb.shop;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An offer element of the yml catalog.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlOffer {
	@XmlAttribute(name="id", required=true)
	private String id;

	/**
	 * Boxed Boolean, so a missing available attribute stays null instead of becoming false.
	 */
	@XmlAttribute(name="available")
	private Boolean available;

	@XmlElement(name="name")
	private String name;

	@XmlElement(name="price")
	private BigDecimal price;

	@XmlElement(name="currencyId")
	private String currencyId;

	@XmlElement(name="categoryId")
	private String categoryId;
}
