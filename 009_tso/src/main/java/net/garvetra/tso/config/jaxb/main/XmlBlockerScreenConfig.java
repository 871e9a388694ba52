/*
 * Holds two optional attribute settings for a blocker screen, a support message text and a QR
 * link, and each keeps its initialiser value when its attribute is missing; the class declares no
 * root element of its own.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlBlockerScreenConfig {
    @XmlAttribute(name = "supportMessage", required = false)
    private String supportMessage = "SupportMessage";
    @XmlAttribute(name = "qrLink", required = false)
    private String qrLink = "www.google.com";

    public String getSupportMessage() {
        return supportMessage;
    }

    public void setSupportMessage(String supportMessage) {
        this.supportMessage = supportMessage;
    }

    public String getQrLink() {
        return qrLink;
    }

    public void setQrLink(String qrLink) {
        this.qrLink = qrLink;
    }
}
