/*
 * Maps a list of langString elements to text for each language. JAXB fills strings and then calls
 * afterUnmarshal, which builds strMap from language code to value. getValue looks up a Locale's
 * language code, falls back to the entry stored under a null key, and then to an empty string.
 */
package net.garvetra.tso.config.jaxb.common;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlLangSet {

	@XmlElement(name = "langString")
	private List<XmlLangString> strings;

	@XmlTransient
	private Map<String, String> strMap;

	public List<XmlLangString> getStrings() {
		return strings;
	}

	public void setStrings(List<XmlLangString> strings) {
		this.strings = strings;
	}

	public String getValue(Locale locale) {
		String s = strMap.get(locale.getLanguage());
		if (s != null) {
			return s;
		} else {
			s = strMap.get(null);
			return s == null ? "" : s;
		}
	}

	public String getValue() {
		return getValue(Locale.getDefault());
	}

	/**
	 * strMap stays null until this callback runs, so getValue depends on it; when a lang repeats,
	 * the later value wins.
	 */
	public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		strMap = new HashMap<String, String>();
		if (strings != null) {
			for (XmlLangString s : strings) {
				strMap.put(s.getLang(), s.getValue());
			}
		}
	}

	@Override
	public String toString() {
		return getValue();
	}
}
