/*
 * Configures a vending device section: the driver class name and enabled flag overridden from
 * XmlDeviceSection, serial settings, several flags, and a list of shelves looked up by position
 * with getShelf. JAXB field access binds the shelves as shelf elements inside a shelves wrapper.
 * The driver, enabled, old-vending and optic flags are bound as attributes. isOldVending defaults
 * to true and isEnabled to false.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlVendingConfig implements XmlDeviceSection, Cloneable{

    @XmlElementWrapper (name = "shelves", required = false)
    @XmlElement (name = "shelf")
    private List<XmlShelfConfig> shelves;

    @XmlAttribute(name = "driver", required = true)
    private String driverClassName;

    @XmlElement(name = "serial")
    private XmlSerialSettings serialSettings;

    @XmlAttribute(name = "isEnabled", required = false)
    private boolean isEnabled;

    @XmlAttribute(name = "isOldVending", required = false)
    private boolean isOldVending = true;

    /**
     * Stored as a Boolean so that false can be kept as null. The setter turns false into null,
     * which leaves the attribute out when written, and isIgnoreOptic reads null as false.
     */
    @XmlAttribute(name = "ignoreOptic", required = false)
    private Boolean ignoreOptic;

    /**
     * Object.clone makes a shallow copy, so the clone shares the same shelves list and
     * serialSettings object with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public List<XmlShelfConfig> getShelves() {
        return shelves;
    }

    public void setShelves(List<XmlShelfConfig> shelves) {
        this.shelves = shelves;
    }

    @Override
    public String getDriverClassName() {
        return driverClassName;
    }

    @Override
    public void setDriverClassName(String driver) {
        this.driverClassName = driver;
    }

    /**
     * Runs a linear search and returns the first shelf whose getPos equals n. It returns null when
     * the list is null or empty, or when no shelf has that position.
     */
    public XmlShelfConfig getShelf(int n) {
        if (shelves == null || shelves.isEmpty()) {
            return null;
        }
        for (XmlShelfConfig s : shelves) {
            if (s.getPos() == n)
                return s;
        }
        return null;
    }

    public void setSerialSettings(XmlSerialSettings serialSettings) {
        this.serialSettings = serialSettings;
    }

    public XmlSerialSettings getSerialSettings() {
        return serialSettings;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isIgnoreOptic() {
        return ignoreOptic == null ? false : ignoreOptic.booleanValue();
    }

    public void setIgnoreOptic(boolean ignoreOptic) {
        this.ignoreOptic = ignoreOptic ? true: null;
    }

    public boolean isOldVending() {
        return isOldVending;
    }

    public void setOldVending(boolean oldVending) {
        isOldVending = oldVending;
    }
}
