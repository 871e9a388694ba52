package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Illumination (LED strip) section.
 */
@XmlRootElement(name = "illumination")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlIllumination extends XmlUrlDeviceSection {
    /**
     * Number of LEDs on the strip; 0 when not set.
     */
    @XmlAttribute(name = "leds", required = false)
    private int leds;

    public int getLeds() {
        return leds;
    }

    public void setLeds(int leds) {
        this.leds = leds;
    }
}
