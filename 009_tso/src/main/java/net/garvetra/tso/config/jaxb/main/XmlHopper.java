/*
 * Binds a hopper device section. The driver class and the enabled flag come from attributes of
 * hopper, while the serial settings and the currency list come from child elements. The
 * XmlDeviceSection methods expose the driver and the flag.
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
public class XmlHopper implements XmlDeviceSection {

    @XmlAttribute(name = "driver", required = true)
    private String driverClassName;

    @XmlElement(name = "serial")
    private XmlSerialSettings serialSettings;

    /**
     * Each currency child adds one entry, with no wrapper element. The list has no initializer, so
     * callers must handle null.
     */
    @XmlElement(name = "currency")
    private List<XmlHopperCurrency> currencies;

    /**
     * Bound as an attribute, not an element. If isEnabled is missing, the primitive stays false,
     * so the hopper is off unless the file turns it on.
     */
    @XmlAttribute(name = "isEnabled", required = false)
    private boolean isEnabled;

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

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
