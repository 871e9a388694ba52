package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Relay block section bound to the <relays> element.
 */
@XmlRootElement(name = "relays")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlRelayBlock implements XmlDeviceSection {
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
     * Relay numbers that drive buzzers; null when there are none.
     */
    @XmlElement(name = "buzzer")
    private List<Integer> buzzers;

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

    public List<Integer> getBuzzers() {
        return buzzers;
    }

    public void setBuzzers(List<Integer> buzzers) {
        this.buzzers = buzzers;
    }
}
