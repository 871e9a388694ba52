/*
 * Provides static access to localized text, backed by the single instance that the constructor
 * stores in a static field, so static methods that touch instance need a constructed
 * TextResources. preStartModule looks up its services, and startModule then loads XML bundles for
 * three content types from the localization folder and fetches server strings. General strings
 * come from the "strings" ResourceBundle, content strings from the per-type XmlResourceBundle, and
 * server strings from a map keyed by language code. A missing key yields the key itself.
 */
package net.garvetra.tso.core.localization;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.common.XmlLocalization;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetLocalizationRequest;
import net.garvetra.tso.core.server.resp.GetLocalizationResponse;

public class TextResources implements AppModule
{
    /**
     * This subfolder of Main.contentPath is the directory that loadBundle scans for XML files.
     */
    public static final String LOCALES_DIR = "localization";
    /**
     * Set by the constructor, so the most recently constructed TextResources serves every static
     * call.
     */
    private static TextResources instance;

    /**
     * Entries are the bundle's hash code, or "null.", joined with the id; they exist only so that
     * each missing resource is logged once.
     */
    private ConcurrentSkipListSet<String> missingResources = new ConcurrentSkipListSet<>();
    /**
     * Holds one bundle per content type, each replaced whole by loadBundle; a type with no entry
     * reads as a null bundle.
     */
    private ConcurrentMap<ContentManager.ContentType, XmlResourceBundle> contentBundles = new ConcurrentHashMap<>();

    /**
     * Maps a language code, either the first two characters of a server key or a lowercased
     * configured language, to that language's id-to-text map.
     */
    private Map<String,Map<String,String>> serverLocalization = new HashMap<>();

    private PosConfiguration config;
    private TransactionManager transactionManager;
    private ProgressWindow progress;

    public TextResources()
    {
        instance = this;
    }

    /**
     * Sets the JVM-wide default that the no-locale overloads here and every XmlResourceBundle
     * lookup read.
     */
    public static void setLocale(Locale newLocale) {
        Locale.setDefault(newLocale);
    }

    public static String getComponentText(String text)
    {
        if(text == null) return null;
        // Only text of the form ${id} is looked up; for example "${btn.ok}" resolves id "btn.ok",
        // while any other text comes back unchanged.
        if(text.startsWith("${") && text.endsWith("}"))
        {
            return TextResources.getString(text.substring(2, text.length() - 1));
        }
        return text;
    }

    public static String getString(String id)
    {
        return getString(Locale.getDefault(), id);
    }

    public static String getString(Locale locale, String id)
    {
        return getString(ResourceBundle.getBundle("strings", locale), id);
    }

    public static String getMainScreenString(Locale locale, String id)
    {
        return getString(instance.contentBundles.get(ContentManager.ContentType.mainScreen), id);
    }

    public static String getMainScreenString(String id)
    {
        return getMainScreenString(Locale.getDefault(), id);
    }

    private static String getString(ResourceBundle bundle, String id)
    {
        try {
            // A null bundle, such as one for a content type not yet loaded, follows the same path
            // as a missing key.
            if(bundle == null) throw new MissingResourceException("", null, id);
            return bundle.getString(id);
        }catch(MissingResourceException e)
        {
            // add returns false for a pair that is already recorded, so each bundle and id pair is
            // logged once, and the id is returned as the text.
            if(instance.missingResources.add((bundle == null ? "null." : bundle.hashCode()) + "." + id))
                Main.logger.error("Missing resource: "+id);
            return id;
        }
    }

    public static String getString(Locale locale, String id, Object... params)
    {
        String fmt = getString(locale, id);
        // The resolved text is used as a format pattern, so for a missing key the id itself
        // becomes the pattern; for example "Total %d" with 5 gives "Total 5".
        return String.format(locale, fmt, params);
    }

    public static String getString(String id, Object... params)
    {
        String fmt = getString(id);
        return String.format(Locale.getDefault(), fmt, params);
    }

    @Override
    public void preStartModule() {
        config = Main.findService(PosConfiguration.class);
        transactionManager = Main.findService(TransactionManager.class);
        progress = Main.findService(ProgressWindow.class);
        // Reserves the one progress step that the stepIt at the end of startModule consumes, so
        // this method must run before startModule.
        progress.addSteps(1);
    }

    @Override
    public void startModule() throws ConfigurationException
    {
        progress.setProgressText("Загружаю локализацию...");
        // The bundles are loaded before the server strings, so a failed server request still
        // leaves the file-based text in place.
        loadBundle(ContentManager.ContentType.mainScreen);
        loadBundle(ContentManager.ContentType.providers);
        loadBundle(ContentManager.ContentType.payMethods);
        loadServerLocalization();
        progress.stepIt();
    } //end of startModule

    public void loadServerLocalization()
    {
        try
        {
            GetLocalizationResponse langData = transactionManager.sendRequest(new GetLocalizationRequest());
            for(Map.Entry<String,Map<String,String>> e : langData.result.entrySet())
            {
                // Each server key is cut to two characters, so "ru_RU" is stored as "ru" and keys
                // sharing a prefix overwrite one another. A key shorter than two characters
                // throws, and any failure only logs a warning and keeps the entries stored so far.
                serverLocalization.put(e.getKey().substring(0,2), e.getValue());
            }
        } catch (Exception e) {
            Main.logger.warn("Error getting server localization");
        }

        // Fill in strings missing from the server response with the static per-language files
        for(XmlLocale locale : config.getLocales())
        {
            try {
                // The configured language is lowercased here, while getServerString looks up the
                // locale's getLanguage() as it is.
                Map<String,String> m = serverLocalization.get(locale.getLanguage().toLowerCase());
                if(m == null)
                {
                    m = new HashMap<>();
                    serverLocalization.put(locale.getLanguage().toLowerCase(), m);
                }
                // Values fetched as a JSON map never replace ids already present, so the server
                // response takes precedence. A failure for one language is logged and the loop
                // moves on, and the map created above stays even when empty.
                Map<String,String> mOld = (Map) transactionManager.sendGETRequest("https://lang.server.example/", "lang/" + locale.getLanguage().toLowerCase() + ".json", Object.class);
                for(Map.Entry<String,String> e : mOld.entrySet())
                {
                    if(!m.containsKey(e.getKey()))
                        m.put(e.getKey(), e.getValue());
                }
            } catch(Exception e) {
                Main.logger.warn("No server localization for language {}", locale.getLanguage());
            }
        }

    }

    public static void reload(ContentManager.ContentType type)
    {
        // Rebuilds the bundle for one content type from disk, for example after its files change.
        instance.loadBundle(type);
    }

    private void loadBundle(ContentManager.ContentType cType)
    {
        // listFiles returns null when the folder is missing or unreadable; the method then returns
        // early and keeps the existing bundle for this type.
        File[] xmlFiles = new File(Main.contentPath, LOCALES_DIR).listFiles();
        if(xmlFiles == null)
        {
            Main.logger.warn("No files in "+LOCALES_DIR+" folder");
            return;
        }
        List<XmlStringsSource> sources = new ArrayList<>();
        for(File f : xmlFiles)
        {
            // Files are matched by prefix, so a type id "x" picks up "x.xml" and "x_en.xml" but
            // also any other name that starts with "x".
            if(f.getName().startsWith(cType.getTypeId()) && f.getName().endsWith(".xml"))
            {
                try {
                    JAXBContext jc = JAXBContext.newInstance(XmlLocalization.class);
                    Unmarshaller u = jc.createUnmarshaller();
                    // A file that fails to unmarshal is skipped with a warning, and the remaining
                    // files are still loaded.
                    sources.add(new XmlStringsSource((XmlLocalization) u.unmarshal(f)));
                } catch (JAXBException e) {
                    Main.logger.warn("Error reading localization file "+f.getName(), e);
                }
            }
        }
        // This replaces the previous bundle even when no file matched, leaving an empty bundle
        // that reports every key as missing.
        contentBundles.put(cType, new XmlResourceBundle(cType.getTypeId(), sources));
    }

    @Override
    public void stopModule() {

    }

    public static Map<Locale, String> getAllStrings(XmlResourceBundle bundle, String id)
    {
        return bundle.getAllValues(id);
    }

    public static Map<Locale, String> getPaysAllStrings(String id)
    {
        return getAllStrings(instance.contentBundles.get(ContentManager.ContentType.providers), id);
    }

    public static String getPaysString(String id)
    {
        return getString(instance.contentBundles.get(ContentManager.ContentType.providers), id);
    }

    public static String getPayTypeString(String id)
    {
        return getString(instance.contentBundles.get(ContentManager.ContentType.payMethods), id);
    }

    public static String getPayTypeString(Locale locale, String id)
    {
        return getString(instance.contentBundles.get(ContentManager.ContentType.payMethods), id);
    }

    public static String getServerString(Locale locale, String id)
    {
        // An absent language or an absent id both return the id itself, which is the same fallback
        // that the bundle lookups use.
        if(!instance.serverLocalization.containsKey(locale.getLanguage()))
            return id;
        String s = instance.serverLocalization.get(locale.getLanguage()).get(id);
        return s == null ? id : s;
    }

    public static String getServerString(String id)
    {
        return getServerString(Locale.getDefault(), id);
    }

    public static Map<String, Map<String, String>> getServerLocalization()
    {
        // Returns the live map rather than a copy, so changes made by callers affect
        // getServerString.
        return instance.serverLocalization;
    }
}
