package net.garvetra.tso.config.jaxb.common;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A localization file (content/localization/<type>_<ll>.xml): the strings of one language,
 * optionally of one country.
 */
@XmlRootElement(name = "localization")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlLocalization {

	@XmlAttribute(name = "language", required = true)
	private String language;

	/**
	 * Null when the strings hold for every country of the language.
	 */
	@XmlAttribute(name = "country", required = false)
	private String country;

	/**
	 * Null when the file has no <string> elements.
	 */
	@XmlElement(name = "string")
	private List<XmlLocalizedString> strings;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public List<XmlLocalizedString> getStrings() {
		return strings;
	}

	public void setStrings(List<XmlLocalizedString> strings) {
		this.strings = strings;
	}
}
