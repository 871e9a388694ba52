/*
 * Binds the optional total attribute of the cutter element; a missing attribute reads as false.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCutter {

	@XmlAttribute(name = "total", required = false)
	private boolean total;

	public boolean isTotal() {
		return total;
	}
}
