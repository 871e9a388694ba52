/*
 * Common contract for device sections: a driver class name plus an enabled flag.
 */
package net.garvetra.tso.config.jaxb.main;

public interface XmlDeviceSection {
    String getDriverClassName();

    void setDriverClassName(String driverClassName);

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
