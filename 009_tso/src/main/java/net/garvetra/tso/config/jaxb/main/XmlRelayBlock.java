package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Relay block section bound to the <relays> element.
 */
@XmlRootElement(name = "relays")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlRelayBlock extends XmlUrlDeviceSection {
    /**
     * Relay numbers that drive buzzers; null when there are none.
     */
    @XmlElement(name = "buzzer")
    private List<Integer> buzzers;

    public List<Integer> getBuzzers() {
        return buzzers;
    }

    public void setBuzzers(List<Integer> buzzers) {
        this.buzzers = buzzers;
    }
}
