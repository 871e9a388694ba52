/*
 * Holds webhook settings from a webHooks XML element: a start URL, an end URL, and three flags for
 * the start, successful finish and unsuccessful finish of coffee cooking. The flags default to
 * false. Each URL keeps its field initializer when its element is absent, because JAXB field
 * access sets only what appears in the XML.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "webHooks")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlWebHooks {

    /**
     * A startUrl element present in the XML replaces this initializer even when it is empty, and
     * the getter then returns whatever was read.
     */
    @XmlElement (name = "startUrl", required = false)
    private String startUrl = "https://webhook.site/00000000-0000-0000-0000-000000000000";

    @XmlElement (name = "endUrl", required = false)
    private String endUrl = "https://webhook.site/00000000-0000-0000-0000-000000000000";

    /**
     * All three flags are plain booleans, so each reads as false unless its element is present
     * with a true value.
     */
    @XmlElement (name = "sendStartCookingCoffee", required = false)
    private boolean sendStartCookingCoffee;

    @XmlElement (name = "sendSuccessfulFinishCookingCoffee", required = false)
    private boolean sendSuccessfulFinishCookingCoffee;

    @XmlElement (name = "sendUnsuccessfulFinishCookingCoffee", required = false)
    private boolean sendUnsuccessfulFinishCookingCoffee;

    public boolean isSendStartCookingCoffee() {
        return sendStartCookingCoffee;
    }

    public void setSendStartCookingCoffee(boolean sendStartCookingCoffee) {
        this.sendStartCookingCoffee = sendStartCookingCoffee;
    }

    public boolean isSendSuccessfulFinishCookingCoffee() {
        return sendSuccessfulFinishCookingCoffee;
    }

    public void setSendSuccessfulFinishCookingCoffee(boolean sendSuccessfulFinishCookingCoffee) {
        this.sendSuccessfulFinishCookingCoffee = sendSuccessfulFinishCookingCoffee;
    }

    public boolean isSendUnsuccessfulFinishCookingCoffee() {
        return sendUnsuccessfulFinishCookingCoffee;
    }

    public void setSendUnsuccessfulFinishCookingCoffee(boolean sendUnsuccessfulFinishCookingCoffee) {
        this.sendUnsuccessfulFinishCookingCoffee = sendUnsuccessfulFinishCookingCoffee;
    }

    public String getEndUrl() {
        return endUrl;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    public void setEndUrl(String endUrl) {
        this.endUrl = endUrl;
    }
}
