/*
 * A ResourceBundle built from a list of XmlStringsSource objects, indexed by language and then by
 * country. handleGetObject resolves a key against the JVM default locale by trying three candidate
 * sources in turn and returns the first non-null value. If none of them has the key, it throws
 * MissingResourceException. getAllValues instead gathers the key's value from every source, keyed
 * by Locale.
 */
package net.garvetra.tso.core.localization;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class XmlResourceBundle extends ResourceBundle
{
    /**
     * The outer key is the source's language, which may be null, and the inner key is its country;
     * a later source with the same pair replaces an earlier one.
     */
    private Map<String, Map<String, XmlStringsSource>> map = new HashMap<>();
    private String baseName;

    public XmlResourceBundle(String baseName, List<XmlStringsSource> sources) {
        this.baseName = baseName;
        for(XmlStringsSource src : sources)
        {
            Map<String, XmlStringsSource> m = map.get(src.getLanguage());
            if(m == null)
            {
                m = new HashMap<>();
                map.put(src.getLanguage(), m);
            }
            // A source with no language is filed under country null whatever country it carries,
            // so the default lookup at map[null][null] can still find it.
            m.put(src.getLanguage() == null ? null : src.getCountry(), src);
        }
    }

    public Map<Locale, String> getAllValues(String key)
    {
        Map<Locale, String> result = new HashMap<>();
        for(Map<String, XmlStringsSource> lm : map.values())
        {
            for(XmlStringsSource cm : lm.values())
            {
                String v = cm.getString(key);
                // A source with neither language nor country goes under the null key; otherwise a
                // missing part becomes "", so language "ru" with country null gives Locale("ru",
                // "").
                if(v != null)
                    result.put(cm.getLanguage() == null && cm.getCountry() == null ? null : new Locale(
                            cm.getLanguage() == null ? "" : cm.getLanguage(), cm.getCountry() == null ? "" : cm.getCountry()), v);
            }
        }
        return result;
    }

    @Override
    public Object handleGetObject(String key) throws MissingResourceException {
        // The JVM default locale is read on every call, so TextResources.setLocale changes what
        // every XmlResourceBundle returns.
        Locale locale = Locale.getDefault();
        // Lookup order: language+country, language only, default
        XmlStringsSource[] sources = new XmlStringsSource[3];
        sources[2] = map.containsKey(null) ? map.get(null).get(null) : null;
        sources[1] = map.containsKey(locale.getLanguage()) ? map.get(locale.getLanguage()).get(null) : null;
        sources[0] = map.containsKey(locale.getLanguage()) ? map.get(locale.getLanguage()).get(locale.getCountry()) : null;
        // Index 0 is tried first: for default locale ru_RU the lookup is map["ru"]["RU"], then
        // map["ru"][null], then map[null][null], and a null slot is skipped.
        for(XmlStringsSource src : sources)
        {
            if(src != null)
            {
                String v = src.getString(key);
                if(v != null)
                    return v;
            }
        }
        throw new MissingResourceException("Key "+key+" not found in "+baseName, baseName, key);
    }

    @Override
    public Enumeration<String> getKeys() {
        // Always reports no keys, so enumerating this bundle yields nothing even though
        // handleGetObject can find values.
        return new Enumeration<String>() {
            @Override
            public boolean hasMoreElements() {
                return false;
            }

            @Override
            public String nextElement() {
                return null;
            }
        };
    }
}
