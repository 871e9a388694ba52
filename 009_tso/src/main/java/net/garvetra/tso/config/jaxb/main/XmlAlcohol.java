/*
 * Maps the alcohol section's host and port attributes onto fields through JAXB field access. Plain
 * getters and setters let the settings code read and change them.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Alcohol sales section: host and port of the EGAIS transport module.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlAlcohol {
    @XmlAttribute(name = "host", required = true)
    private String host;
    /**
     * Held as an int, so a new object's port is 0 until a value is set.
     */
    @XmlAttribute(name = "port", required = true)
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
