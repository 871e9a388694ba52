/*
 * Serves localized strings from three sources. The first is the "strings" ResourceBundle for a
 * locale. The second is per-content-type XML bundles read from the localization folder. The third
 * is a per-language map built from a server response plus a JSON file per configured locale. The
 * constructor stores itself as a static singleton, so the static getters that use it need an
 * instance first. Content and server lookups only have values after startModule has loaded them. A
 * lookup that finds no value returns the id itself, and each missing bundle/id pair is logged
 * once.
 */
package net.garvetra.tso.core.localization;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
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
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.common.XmlLocalization;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.core.ContentManager.ContentType;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetLocalizationRequest;
import net.garvetra.tso.core.server.resp.GetLocalizationResponse;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class TextResources implements AppModule {
	public static final String LOCALES_DIR = "localization";
	
	/**
	 * Assigned in the constructor; the last instance constructed is the one the static methods
	 * use.
	 */
	private static TextResources instance;
	/**
	 * Keys already reported as missing. add returns false for repeats, which limits the log to one
	 * entry per bundle and id.
	 */
	private ConcurrentSkipListSet<String> missingResources = new ConcurrentSkipListSet<>();
	private ConcurrentMap<ContentType, XmlResourceBundle> contentBundles = new ConcurrentHashMap<>();

	/**
	 * Maps a language code such as "en" to key/value pairs. It is filled in loadServerLocalization
	 * and read by the static getters.
	 */
	private Map<String, Map<String, String>> serverLocalization = new HashMap<>();
	
	public TextResources() {
		instance = this;
	}

	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private TransactionManager transactionManager;
	@UiAutowire
	private ProgressWindow progress;
	
	public static void setLocale(Locale newLocale) {
		Locale.setDefault(newLocale);		
	}
	
	public static String getComponentText(String text) {
		if(text==null)
			return null;
		String trimText = text.trim();
		// Only a whole-value placeholder is replaced. For example, "  ${title} " gives trimText
		// "${title}", startIndex 2 and endIndex 10, so the result is "  " + getString("title") + "
		// ". Text such as "Hi ${name}" is returned unchanged.
		if(trimText.startsWith("${") && trimText.endsWith("}")) {
		    if(trimText.length() != text.length()) {
		    	// keep the surrounding whitespace, replace only the placeholder
		    	int startIndex = text.indexOf(trimText);
		    	int endIndex = startIndex + trimText.length();
		    	String localText = getString(trimText.substring(2, trimText.length()-1));
		    	text = text.substring(0, startIndex) + localText + text.substring(endIndex);
		    	return text;
		    } else {
		    	return getString(trimText.substring(2, trimText.length() - 1));
		    }
		}
		return text;
	}
	
	public static String getString(String id) {
		return getString(GlobalData.currentLocale, id);
	}
	
	public static String getString(Locale locale, String id) {
		return getString(ResourceBundle.getBundle("strings", locale), id);
	}
	
	public static String getMainScreenString(Locale locale, String id) {
		return getString(instance.contentBundles.get(ContentType.mainScreen), id);
	}
	
	public static String getMainScreenString(String id) {
		return getMainScreenString(GlobalData.currentLocale, id);
	}
	
	private static String getString(ResourceBundle bundle, String id) {
		try {
			// A null bundle, such as a content type not yet loaded, goes through the same
			// missing-resource path as an absent key.
			if (bundle == null) throw new MissingResourceException("", null, id);
			return bundle.getString(id);
		} catch (MissingResourceException e) {
			if (instance.missingResources.add((bundle == null ? "null." : bundle.hashCode()) + "." + id)) {
				Main.logger.error("Missing resource: " + id);
			}
			// The id itself is the fallback, so callers get the key text instead of an exception.
			return id;
		}
	}
	
	/**
	 * A missing id becomes the format string itself.
	 */
	public static String getString(Locale locale, String id, Object... params) {
		String fmt = getString(locale, id);
		return String.format(locale, fmt, params);
	}
	
	public static String getString(String id, Object... params) {
		String fmt = getString(id);
		return String.format(GlobalData.currentLocale, fmt, params);
	}

	@Override
	public void preStartModule() {
		// One step, matched by the single stepIt at the end of startModule.
		progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
		// The progress text comes from the "strings" bundle, which needs no loading, so it works
		// before the content bundles below exist.
		progress.setProgressText(this, getString("progress.load_localization"));
		loadBundle(ContentType.mainScreen);
		loadBundle(ContentType.providers);
		loadBundle(ContentType.payMethods);
		
		loadServerLocalization();
		
		progress.stepIt();
	}
	
	public void loadServerLocalization() {
		try {
			GetLocalizationResponse langData = (GetLocalizationResponse) transactionManager.sendRequest(new GetLocalizationRequest());
			for(Entry<String, Map<String, String>> e : langData.result.entrySet()) {
				// For example, the key "en_US" is stored under "en". A later key with the same two
				// letters replaces the earlier map. A key shorter than two characters throws,
				// which ends the loop through the catch below.
				serverLocalization.put(e.getKey().substring(0, 2), e.getValue()); // first two chars of the key as language code
			}
		} catch (Exception e) {
			Main.logger.warn("Error getting server localization");
		}
		
		// Runs even when the server request failed, so each configured language still gets a map.
		for(XmlLocale locale : config.getLocales()) {
			try {
				Map<String,String> m = serverLocalization.get(locale.getLanguage().toLowerCase());
				// The empty map is stored before the file request. A language whose file fails to
				// load therefore still has an entry, just an empty one.
				if(m == null) {
					m = new HashMap<>();
					serverLocalization.put(locale.getLanguage().toLowerCase(), m);
				}				
				Map<String,String> mOld = (Map<String,String>) transactionManager.sendGETRequest("https://api.pos-backend.example/", "lang/"+locale.getLanguage().toLowerCase()+".json", Object.class);
				
				// add entries that are missing from the server localization
				for(Entry<String, String> e : mOld.entrySet()) {
					 // Server values win; file entries only fill keys the server did not send.
					 if(!m.containsKey(e.getKey()))
						 m.put(e.getKey(), e.getValue());
				}
				
			} catch (Exception e) {
				Main.logger.warn("No server localization for language {}", locale.getLanguage());
			}
		}
	}
	
	public static void reload(ContentType type) {
		instance.loadBundle(type);
	}
	
	private void loadBundle(ContentType cType) {
		// listFiles returns null when the folder is absent or unreadable. In that case the
		// previous bundle for this type, if any, stays in place.
		File[] xmlFiles = new File(Main.contentPath, LOCALES_DIR).listFiles();
		if (xmlFiles == null) {
			Main.logger.warn("No files in localization folder");
			return;
		}
		List<XmlStringsSource> sources = new ArrayList<>();
		for(File f : xmlFiles) {
			// Files are matched by the type id prefix and the ".xml" suffix. A file that fails to
			// unmarshal is logged and skipped. The bundle is replaced even if no source could be
			// read.
			if(f.getName().startsWith(cType.getTypeId()) && f.getName().endsWith(".xml")) {
				JAXBContext jc;
				try {
					jc = JAXBContext.newInstance(XmlLocalization.class);
					Unmarshaller u = jc.createUnmarshaller();
					sources.add(new XmlStringsSource((XmlLocalization) u.unmarshal(f)));
				} catch (JAXBException e) {
					Main.logger.warn("Error reading localization file "+f.getName(), e);
				}
			}
		}
		contentBundles.put(cType, new XmlResourceBundle(cType.getTypeId(), sources));
	}
	
	@Override
	public void stopModule() {
	}

	public static Map<Locale,String> getAllStrings(XmlResourceBundle bundle, String id) {
		if (bundle == null)
			return new HashMap<>();
		return bundle.getAllValues(id);
	}
	
	public static Map<Locale,String> getPaysAllStrings(String id) {
		return getAllStrings(instance.contentBundles.get(ContentType.providers), id);
	}
	
	public static String getPaysString(String id) {
		return getString(instance.contentBundles.get(ContentType.providers), id);
	}
	
	public static String getPayTypeString(String id) {
		return getString(instance.contentBundles.get(ContentType.payMethods), id);
	}
	
	public static String getPayTypeString(Locale locale, String id) {
		return getString(instance.contentBundles.get(ContentType.payMethods), id);
	}
	
	public static String getServerString(Locale locale, String id) {
		// A missing language and a missing key both return the id, like the bundle lookups.
		if(!instance.serverLocalization.containsKey(locale.getLanguage()))
			return id;
		String s = instance.serverLocalization.get(locale.getLanguage()).get(id);
		return s==null?id:s;
	}
	
	public static String getServerString(String id) {
		return getServerString(GlobalData.currentLocale, id);
	}
	
	public static Map<String, Map<String, String>> getServerLocalization() {
		return instance.serverLocalization;
	}
}
