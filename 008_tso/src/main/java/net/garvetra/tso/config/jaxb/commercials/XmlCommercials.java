/*
 * Root JAXB type for a commercials document; each repeated item child becomes one XmlCommercial,
 * in document order.
 */
package net.garvetra.tso.config.jaxb.commercials;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commercials")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCommercials {
	/**
	 * No wrapper element: item tags sit directly under commercials.
	 */
	@XmlElement(name = "item")
	private List<XmlCommercial> items;

	public List<XmlCommercial> getItems() {
		return items;
	}

}
