/*
 * Hopper device section bound from a hopper element: a required driver class name, optional serial
 * settings and a list of entries for each currency. It implements XmlDeviceSection like the other
 * device sections.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hopper")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlHopper implements XmlDeviceSection{
    @XmlAttribute(name = "driver", required = true)
    private String driverClassName;

    /**
     * Not marked required, unlike in the cash-in and coin sections, so it may be null.
     */
    @XmlElement(name = "serial")
    private XmlSerialSettings serialSettings;
    
	/**
	 * Repeated currency elements sit directly under hopper, one XmlHopperCurrency each.
	 */
	@XmlElement(name = "currency")
	private List<XmlHopperCurrency> currencies;

	@Override
	public String getDriverClassName() {
		return driverClassName;
	}

	@Override
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public XmlSerialSettings getSerialSettings() {
		return serialSettings;
	}

	public void setSerialSettings(XmlSerialSettings serialSettings) {
		this.serialSettings = serialSettings;
	}

	public List<XmlHopperCurrency> getCurrencies() {
		return currencies;
	}

	public void setCurrencies(List<XmlHopperCurrency> currencies) {
		this.currencies = currencies;
	}
}
