/*
 * Holds the strings of one unmarshalled localization file as an id-to-value map, together with
 * that file's language and country as read from the XmlLocalization object.
 */
package net.garvetra.tso.core.localization;

import java.util.HashMap;
import java.util.Map;

import net.garvetra.tso.config.jaxb.common.XmlLocalization;
import net.garvetra.tso.config.jaxb.common.XmlLocalizedString;

public class XmlStringsSource
{
    private Map<String, String> map = new HashMap<>();
    private String language;
    private String country;

    public XmlStringsSource(XmlLocalization xml)
    {
        language = xml.getLanguage();
        country = xml.getCountry();
        // When the strings list is absent, the map stays empty and getString returns null for
        // every key; if an id appears twice, the later value wins.
        if(xml.getStrings() != null)
            for(XmlLocalizedString s : xml.getStrings())
            {
                map.put(s.getId(), s.getValue());
            }
    }

    public String getString(String key)
    {
        // Returns null for an unknown key, which XmlResourceBundle treats as a signal to fall
        // through to its next source.
        return map.get(key);
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }
}
