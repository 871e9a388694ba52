/*
 * Common driver class name accessors shared by the device configuration sections.
 */
package net.garvetra.tso.config.jaxb.main;

public interface XmlDeviceSection {
	String getDriverClassName();

	void setDriverClassName(String driverClassName);
}
