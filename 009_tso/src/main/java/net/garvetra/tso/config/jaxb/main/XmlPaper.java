package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Receipt paper options nested inside the printer section.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPaper {

	/**
	 * Line width in characters.
	 */
	@XmlAttribute(name = "width", required = false)
	private int width;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
