package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A device section with a driver, an enable flag and the address of its controller; its fields
 * are written in each subclass's element.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class XmlUrlDeviceSection implements XmlDeviceSection {
    @XmlAttribute(name = "driver", required = true)
    private String driverClassName;
    /**
     * A missing isEnabled attribute means the device is off.
     */
    @XmlAttribute(name = "isEnabled", required = false)
    private boolean isEnabled;
    /**
     * Address of the device controller (host:port or URL), as the driver panel writes it.
     */
    @XmlElement(name = "url")
    private String url;

    @Override
    public String getDriverClassName() {
        return driverClassName;
    }

    @Override
    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
