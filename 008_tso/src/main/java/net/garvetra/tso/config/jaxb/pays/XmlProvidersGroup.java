package net.garvetra.tso.config.jaxb.pays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.garvetra.tso.dto.SearchCategory;

/**
 * Needs the no-argument constructor below so JAXB can create it; the id then comes from the
 * attribute.
 */
@XmlRootElement(name = "group")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlProvidersGroup implements SearchCategory {

    /**
     * A primitive int, so an absent attribute leaves id at 0 rather than null.
     */
    @XmlAttribute(name = "id", required = true)
    private int id;

    public XmlProvidersGroup(int id) {
        this.id = id;
    }

    public XmlProvidersGroup() {
    }

    /**
     * Gets the value of the id property.
     *
     * @return ID
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value ID
     */
    public void setId(int value) {
        this.id = value;
    }
}
