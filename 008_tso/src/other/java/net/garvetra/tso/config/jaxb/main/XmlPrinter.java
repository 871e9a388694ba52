/*
 * Printer device section bound from a printer element: driver class name, fiscal flag, serial
 * settings, paper and cutter options, and two passwords. It implements XmlDeviceSection; the
 * passwords are plain strings kept as read from XML.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "printer")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPrinter implements XmlDeviceSection {

	@XmlAttribute(name = "driver", required = true)
	private String driverClassName;

	/**
	 * Boxed, so getFiscal returns null when the attribute is absent; unboxing it without a check
	 * throws NullPointerException.
	 */
	@XmlAttribute(name = "fiscal", required = false)
	private Boolean fiscal;

	@XmlElement(name = "serial")
	private XmlSerialSettings serialSettings;

	/**
	 * Paper options; null when the paper element is absent.
	 */
	@XmlElement(name = "paper", required = false)
	private XmlPaper paper;
	
	/**
	 * Cutter options; null when absent, otherwise see the total flag in XmlCutter.
	 */
	@XmlElement(name = "cutter", required = false)
	private XmlCutter cutter;

	/**
	 * Not marked required; null when the element is missing.
	 */
	@XmlElement(name = "password")
	private String password;
	
	@XmlElement(name = "adminPassword", required = false)
	private String adminPassword;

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

	public XmlPaper getPaper() {
		return paper;
	}

	public String getPassword() {
		return password;
	}

	public XmlCutter getCutter() {
		return cutter;
	}

	public Boolean getFiscal() {
		return fiscal;
	}
	
	public void setFiscal(Boolean fiscal) {
		this.fiscal = fiscal;
	}

	public void setSerialSettings(XmlSerialSettings serialSettings) {
		this.serialSettings = serialSettings;
	}

	public void setPaper(XmlPaper paper) {
		this.paper = paper;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
}
