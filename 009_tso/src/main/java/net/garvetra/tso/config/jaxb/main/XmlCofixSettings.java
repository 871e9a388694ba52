/*
 * Maps the cofix element, which holds the settings for an external service integration: a service
 * address, two mobile app store links, an enabled flag, a version, an API key and an establishment
 * identifier. All of them are child elements, not attributes. Each field initialiser stays in
 * force when its element is missing from the file, so a bare cofix element gives a fully filled
 * but disabled configuration. Nothing here parses or checks the values; they are kept as plain
 * strings and one boolean for the code that reads them.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cofix")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCofixSettings {
    /**
     * The address defaults are plain strings and are not checked or parsed as URLs in this class.
     */
    @XmlElement(name = "urlToService")
    private String urlToService = "http://test3.loyaltyplant.net/CloudValidator";
    @XmlElement(name = "urlToAndroidApp")
    private String urlToAndroidApp = "https://play.google.com/store/apps/details?id=ru.plazius.cofix";
    @XmlElement(name = "urlToIOsApp")
    private String urlToIOsApp = "https://apps.apple.com/ru/app/cofix-club/id1369899596";
    /**
     * The XML element is named enabled although the field is isEnabled; only the name in the
     * annotation matters to the file format. The false default keeps the integration off unless
     * the file turns it on.
     */
    @XmlElement(name = "enabled")
    private boolean isEnabled = false;
    /**
     * The version is kept as text rather than a number, so a value such as 1.4 keeps its exact
     * written form.
     */
    @XmlElement(name = "version")
    private String version = "1.4";
    @XmlElement(name = "apiKey")
    private String apiKey = "";
    /**
     * This is a String even though its default is all digits, so nothing is parsed numerically
     * here and leading zeros would survive.
     */
    @XmlElement(name = "establishmentId")
    private String establishmentId = "11055";

    public String getUrlToService() {
        return urlToService;
    }

    public void setUrlToService(String urlToService) {
        this.urlToService = urlToService;
    }

    public String getUrlToAndroidApp() {
        return urlToAndroidApp;
    }

    public void setUrlToAndroidApp(String urlToAndroidApp) {
        this.urlToAndroidApp = urlToAndroidApp;
    }

    public String getUrlToIOsApp() {
        return urlToIOsApp;
    }

    public void setUrlToIOsApp(String urlToIOsApp) {
        this.urlToIOsApp = urlToIOsApp;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getEstablishmentId() {
        return establishmentId;
    }

    public void setEstablishmentId(String establishmentId) {
        this.establishmentId = establishmentId;
    }
}
