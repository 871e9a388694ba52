/*
 * Maps the cashin device section: a driver class name, serial port settings, the accepted
 * currencies, capacity, a recycler value and an enabled flag. It implements XmlDeviceSection, so
 * code can read and change the driver class name and enabled state through that interface without
 * knowing this concrete type. JAXB fills the fields directly, so the setters matter only to code
 * that builds or changes the object itself.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cashin")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlCashIn implements XmlDeviceSection {
    @XmlAttribute(name = "driver", required = true)
    private String driverClassName;
    @XmlElement(name = "serial", required = true)
    private XmlSerialSettings serialSettings;
    /**
     * Each currency child element becomes one XmlCashCurrency, appended in document order. The
     * list starts empty, so it is never null after unmarshalling unless setCurrencies is given
     * null.
     */
    @XmlElement(name = "currency", required = true)
    private List<XmlCashCurrency> currencies = new ArrayList<>();
    /**
     * This is required in the mapping but is a primitive, so a missing attribute leaves 0 unless
     * schema validation rejects the file. The recycler field below also reads 0 when it is
     * missing.
     */
    @XmlAttribute(name = "capacity", required = true)
    private int capacity;
    @XmlAttribute(name = "recycler", required = false)
    private int recycler;
    /**
     * This defaults to false, so a cashin section without the isEnabled attribute reports itself
     * disabled through isEnabled.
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

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
