package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Soft drinks (pump) section; the drink run-mode flags come from XmlDrinkExtraSettings.
 */
@XmlRootElement(name = "softDrinks")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlSoftDrinks extends XmlDrinkExtraSettings implements XmlDeviceSection {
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
    /**
     * Pouring timeout in seconds; the pump panels accept 1 to 300.
     */
    @XmlAttribute(name = "timeout", required = false)
    private int timeout = 30;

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

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
