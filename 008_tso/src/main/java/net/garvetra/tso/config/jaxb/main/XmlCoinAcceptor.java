/*
 * Coin acceptor section of the configuration, bound by JAXB from a coins element: driver class
 * name, serial port settings, accepted currencies, a capacity and an on/off flag. Through
 * XmlDeviceSection it shares the driver name accessors with the other device sections.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "coins")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCoinAcceptor implements XmlDeviceSection {

	@XmlAttribute(name = "driver", required = true)
	private String driverClassName;

	@XmlElement(name = "serial", required = true)
	private XmlSerialSettings serialSettings;

	/**
	 * The initializer stays when the attribute is absent, so capacity defaults to 1000; an
	 * explicit value replaces it.
	 */
	@XmlAttribute(name = "capacity", required = false)
	private int capacity = 1000;

	/**
	 * A missing isEnabled attribute means the coin acceptor is off.
	 */
	@XmlAttribute(name = "isEnabled", required = false)
	private boolean isEnabled;

	/**
	 * Repeated currency elements sit directly under coins, one list entry each.
	 */
	@XmlElement(name = "currency", required = true)
	private List<XmlCoinsCurrency> currencies;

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

	public List<XmlCoinsCurrency> getCurrencies() {
		return currencies;
	}

	public void setSerialSettings(XmlSerialSettings serialSettings) {
		this.serialSettings = serialSettings;
	}

	public void setCurrencies(List<XmlCoinsCurrency> currencies) {
		this.currencies = currencies;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}
}
