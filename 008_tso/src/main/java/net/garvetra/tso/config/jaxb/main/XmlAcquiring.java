package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Card acquiring device section, with a driver class and serial port settings.
 */
@XmlRootElement(name = "acquiring")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlAcquiring implements XmlDeviceSection {

	@XmlAttribute(name = "driver", required = true)
	private String driverClassName;

	@XmlElement(name = "serial", required = true)
	private XmlSerialSettings serialSettings;
	
	/**
	 * Optional; null when the attribute is absent.
	 */
	@XmlAttribute(name = "slug")
	private String slug;

	@Override
	public String getDriverClassName() {
		return driverClassName;
	}

	@Override
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public XmlSerialSettings getSerialSettings() {
		return serialSettings;
	}

	public void setSerialSettings(XmlSerialSettings serialSettings) {
		this.serialSettings = serialSettings;
	}

}
