package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One <locale language country/> entry of the <locales> list; the first entry is the main one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlLocale {
    @XmlAttribute(name = "language", required = true)
    private String language;
    @XmlAttribute(name = "country", required = false)
    private String country;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
