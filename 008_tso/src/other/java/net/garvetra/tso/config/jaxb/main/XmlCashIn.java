/*
 * Cash-in device section bound from a cashin element: driver class name, serial settings, a list
 * of entries for each currency, and capacity and recycler counts. It implements XmlDeviceSection
 * so its driver name can be handled alongside the other device sections.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cashin")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCashIn implements XmlDeviceSection {
	@XmlAttribute(name = "driver", required = true)
	private String driverClassName;

	@XmlElement(name = "serial", required = true)
	private XmlSerialSettings serialSettings;

	/**
	 * Repeated currency elements sit directly under cashin, one XmlCashCurrency each.
	 */
	@XmlElement(name = "currency", required = true)
	private List<XmlCashCurrency> currencies;

	/**
	 * Marked required, but as a primitive it reads as 0 if the attribute is left out.
	 */
	@XmlAttribute(name = "capacity", required = true)
	private int capacity;

	/**
	 * Optional; a missing recycler attribute leaves 0.
	 */
	@XmlAttribute(name = "recycler", required = false)
	private int recycler;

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

	public List<XmlCashCurrency> getCurrencies() {
		return currencies;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setSerialSettings(XmlSerialSettings serialSettings) {
		this.serialSettings = serialSettings;
	}

	public void setCurrencies(List<XmlCashCurrency> currencies) {
		this.currencies = currencies;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int getRecycler() {
		return recycler;
	}

	public void setRecycler(int recycler) {
		this.recycler = recycler;
	}
}
