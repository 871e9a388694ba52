package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Software update section: the folder URL of the update server and whether updates are on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlUpdates {
    @XmlAttribute(name = "url", required = true)
    private String url;
    @XmlAttribute(name = "isEnabled", required = false)
    private boolean isEnabled;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
