package net.garvetra.tso.config.jaxb.shop;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A currency element of the yml catalog: its code and rate.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCurrency {
	@XmlAttribute(name="id", required=true)
	private String id;

	@XmlAttribute(name="rate")
	private String rate;
}
