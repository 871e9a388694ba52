/*
 * Holds the randomizer range. It is set only by unmarshalling, because the class has no setters.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Range of the randomizer screen's numbers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlRandomizer {
    /**
     * The field initializers supply the defaults, so <randomizer max="50"/> gives the range 1 to
     * 50.
     */
    @XmlAttribute(name = "min", required = false)
    private int min = 1;
    @XmlAttribute(name = "max", required = false)
    private int max = 100;

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
