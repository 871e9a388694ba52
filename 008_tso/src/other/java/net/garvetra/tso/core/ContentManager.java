/*
 * Builds the terminal's content at start-up and keeps it in memory for the UI. startModule runs
 * three stages in order: it renders slider offers into PNG banners and a banners.xml file, then
 * refreshes the providers catalog from the server, and then generates the main screen XML with
 * per-language localization files. Provider files are written with a ".new" suffix, the current
 * files are renamed to ".old", and the new ones are renamed into place; the ".old" copies are
 * restored if loading fails. The main screen step reads the providers field and
 * serverProvGroupNames, which the provider stage fills, so it must run after that stage.
 * preStartModule must run first, because it looks up the services that every later step calls.
 */
package net.garvetra.tso.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.common.XmlLocalization;
import net.garvetra.tso.config.jaxb.common.XmlLocalizedString;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.mainscreen.XmlBanner;
import net.garvetra.tso.config.jaxb.mainscreen.XmlBanners;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreen;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenKassa;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenPaysRef;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenShopItemRef;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenShopRef;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValidator;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValueOption;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersCatalog;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.config.jaxb.ui.UiHorizontalAlign;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetProvidersRequest;
import net.garvetra.tso.core.server.req.GetSliderOffersRequest;
import net.garvetra.tso.core.server.resp.ProvidersListResponse;
import net.garvetra.tso.core.server.resp.SliderOffersResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.UiUtils;

/**
 * Loads and generates the terminal content: banners, providers catalog, main screen items and their localization.
 */
public class ContentManager implements AppModule {
	/**
	 * Each id is used in several places: as the base name of content XML files, as the name of the
	 * image subdirectory (banners, providers), and as the prefix matched by getLocalizationFiles.
	 */
	public enum ContentType {
        mainScreen("main-screen"),
        banners("banners"),
        providers("providers"),
        payMethods("pay-methods"),
        commercials("commercials");

		/**
		 * Content type identifier - also the file base name.
		 */
        private String contentTypeId;

        ContentType(String contentTypeId) {
			this.contentTypeId = contentTypeId;
		}

		public String getTypeId() {
			return contentTypeId;
		}
	}

    /**
     * Optional; every use is guarded by a null check, so the module also works without a progress
     * window.
     */
    private ProgressWindow progress;
    /**
     * The main screen as read back from main-screen.xml. It stays null until loadMainScreen first
     * succeeds, and keeps its old value when a later refresh fails.
     */
    private XmlMainScreen menuStructureFile;
    /**
     * Placeholder loaded from the classpath in startModule. getContentImage returns it when an
     * image file is missing or can't be read.
     */
    private BufferedImage noImage;
    /**
     * Set only by loadBanners(File). The no-argument loadBanners builds its own local list and
     * writes it to disk instead of touching this field.
     */
    private XmlBanners banners;
    /**
     * The catalog last read from providers.xml, and null before startModule. loadMainScreen and
     * hasAnyProviders decide what to show from it.
     */
    private XmlProvidersCatalog providers;
    private TransactionManager transactionManager;
    private PosConfiguration config;
    /**
     * Maps a group id to the server-side name of that group, which is used as a key into the
     * server localization. updateProviders fills it for every group it receives, including groups
     * that are later left out of the catalog. Entries are never removed.
     */
    private Map<Integer, String> serverProvGroupNames = new HashMap<Integer, String>();
    private ShopManager shopManager;
    public static final int PIPO_PROVIDER = 51;


    /**
     * Looks up the services used by startModule and the update methods, and registers one progress
     * step. startModule completes that step with stepIt at its very end.
     */
    @Override
	public void preStartModule() {
        progress = Main.findService(ProgressWindow.class);
        if (progress != null)
            progress.addSteps(1);
        transactionManager = Main.findService(TransactionManager.class);
        config = Main.findService(PosConfiguration.class);
        shopManager = Main.findService(ShopManager.class);
    }

    /**
     * Throws ConfigurationException when a required image or XML file can't be read. The provider
     * update itself never throws here: on failure it falls back to the existing providers.xml.
     */
    @Override
    public void startModule() throws ConfigurationException {
        if (progress != null) {
            progress.setProgressText("Загружаю контент...");
        }
        // Update banners and main screen content
        List<File> contentFiles = new ArrayList<File>();
        List<File> newContentFiles = new ArrayList<File>();
        try {
            // Both images are loaded before any banner is rendered, because updateOfferBanner
            // draws bannerRouble onto each banner.
            noImage = ImageIO.read(getClass().getResourceAsStream("/noimage.png"));
        } catch (IOException e) {
            throw new ConfigurationException("Image 'noimage.png' not found");
        }
        try {
            bannerRouble = ImageIO.read(getClass().getResourceAsStream("/banner_rouble.png"));
        } catch (IOException e) {
            throw new ConfigurationException("Image 'banner_rouble.png' not found");
        }
        Main.logger.info("Loading banners...");
        // Fetches offers, renders the banner images and rewrites banners.xml. The next lines then
        // read the language-specific file if there is one; for example, main language "en" looks
        // for banners-en.xml. Otherwise they read the banners.xml just written.
        loadBanners();
        File bannersFile = new File(Main.contentPath, "banners-" + config.getMainLanguage() + ".xml");
        if (!bannersFile.exists()) bannersFile = new File(Main.contentPath, "banners.xml");
        loadBanners(bannersFile);
        // Update providers list
        Main.logger.info("Loading providers...");
        if (progress != null)
            progress.setProgressText("Обновляю список провайдеров...");
        contentFiles.clear();
        newContentFiles.clear();
        // Setting the system property debug.omitProviders=true skips the server request. A null
        // newContentFiles means "keep the providers.xml already on disk"; updateProviders also
        // returns null when the shop id is 0 or the update fails.
        if (Boolean.parseBoolean(System.getProperty("debug.omitProviders", Boolean.toString(false)))) {
            newContentFiles = null;
        } else {
            newContentFiles = updateProviders();
        }
        if (newContentFiles != null) {
            // The files to protect are the current providers.xml and every providers_xx.xml
            // localization file. Each is renamed to ".old" before the new files take their names.
            contentFiles.add(new File(Main.contentPath, "providers.xml"));
            contentFiles.addAll(getLocalizationFiles(ContentType.providers));
            List<File> backedUpFiles = backupContentFiles(contentFiles);
            try {
                // Renames each ".new" file to its final name. If loading then fails,
                // deleteContentFiles only removes the ".new" files that were not yet renamed, and
                // rollbackFiles puts the ".old" copies back.
                commitContentFiles(newContentFiles);
                loadProviders(new File(Main.contentPath, "providers.xml"));
                // Loading succeeded, so the backups are no longer needed.
                deleteContentFiles(backedUpFiles);
            } catch (Exception e) {
                // Old files will be rolled back in case of an exception
                deleteContentFiles(newContentFiles);
                rollbackFiles(backedUpFiles);
                // This second load reads the restored old file. If it fails too, its
                // ConfigurationException leaves startModule.
                loadProviders(new File(Main.contentPath, "providers.xml"));
            }
            // Runs after both success and rollback, so TextResources serves the provider strings
            // that now sit on disk.
            TextResources.reload(ContentType.providers);
        } else {
            loadProviders(new File(Main.contentPath, "providers.xml"));
        }
        Main.logger.info("Loading main screen content...");
        // Has to come after the provider stage: it reads the providers field and
        // serverProvGroupNames to choose and caption the payment entries.
        loadMainScreen(new File(Main.contentPath, "main-screen.xml"));
        if (progress != null)
            progress.stepIt();
    }

    /**
     * Regenerates the main screen from the current shop data and the loaded catalog. A failure is
     * logged rather than thrown, and menuStructureFile keeps its previous value because it is
     * assigned only on the final read-back.
     */
    public void refreshMainScreen() {
        try {
            loadMainScreen(new File(Main.contentPath, "main-screen.xml"));
        } catch (ConfigurationException e) {
            Main.logger.error("Error refreshing main screen", e);
        }
    }

    public void refreshPayTypes() throws ConfigurationException, TransactionException {
    }

    /**
     * Handles only names ending in ".old" and strips those four characters; for example,
     * "providers_en.xml.old" becomes "providers_en.xml". Any file already holding the target name
     * is deleted first, so the restored copy replaces it.
     */
    private void rollbackFiles(List<File> files) {
        for (File f : files) {
            if (!f.getName().endsWith(".old")) continue;
            File newFile = new File(f.getParent(), f.getName().substring(0, f.getName().length() - 4));
            if (newFile.exists())
                newFile.delete();
            f.renameTo(newFile);
        }
    }

    /**
     * Mirror of rollbackFiles for the ".new" suffix: "providers.xml.new" becomes "providers.xml",
     * replacing the existing file. Names without that suffix are left untouched.
     */
    private void commitContentFiles(List<File> files) {
        for (File f : files) {
            if (!f.getName().endsWith(".new")) continue;
            File newFile = new File(f.getParent(), f.getName().substring(0, f.getName().length() - 4));
            if (newFile.exists())
                newFile.delete();
            f.renameTo(newFile);
        }
    }

    /**
     * Lists the localization files of one content type. For providers the pattern accepts
     * "providers_en.xml" but not "providers_eng.xml" or "providers.xml". It returns an empty list
     * when the localization directory doesn't exist, because listFiles then returns null.
     */
    private List<File> getLocalizationFiles(final ContentType type) {
        List<File> result = new ArrayList<File>();
        File dir = new File(Main.contentPath, "localization");
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches("^" + type.contentTypeId + "_\\w{2}\\.xml$");
            }
        });
        if (files != null)
            for (File f : files) {
                result.add(f);
            }
        return result;
    }

    /**
     * Builds the item list in a fixed order: pays button, pay groups, shop categories, root
     * offers, cashier entry. It writes main-screen.xml and one main-screen_<lang>.xml per
     * language, reloads the main screen strings, and finally reads the XML back into
     * menuStructureFile.
     */
    private void loadMainScreen(File mainScreenFile) throws ConfigurationException {
        // Generate main screen content
        XmlMainScreen screen = new XmlMainScreen();
        screen.setItems(new ArrayList<>());
        ShopManager shopManager = Main.findService(ShopManager.class);
        List<DtoShopCategory> topCats = shopManager.getTopLevelCategories();
        // One string map per configured language, keyed by the lower-cased language code. Captions
        // are added under terminal keys such as "pays.3" and written out per language.
        Map<String, Map<String, String>> terminalLocalization = new HashMap<String, Map<String, String>>();
        for (XmlLocale locale : config.getLocales()) {
            terminalLocalization.put(locale.getLanguage().toLowerCase(), new HashMap<String, String>());
        }
        // Determine what end system elements to include
        boolean expandPayGroups = false;
        boolean addShopCats = false;
        boolean addFreePrice = false;
        boolean addPaysButton = false;
        boolean addRootOffers = false;
        // With no shop categories, each provider group becomes its own main menu entry. With
        // categories, the menu lists them plus a single "pays.all" button. Either way, payment
        // entries appear only when the catalog has at least one provider and at least one group.
        if (topCats.isEmpty()) {
            // No shop - we're a simple terminal. Use provider groups in the main menu
            if (providers != null && providers.getProviders() != null && !providers.getProviders().isEmpty() &&
                    providers.getGroups() != null && !providers.getGroups().isEmpty())
            {
                expandPayGroups = true;
            }
        } else {
            addShopCats = true;
            if (providers != null && providers.getProviders() != null && !providers.getProviders().isEmpty() &&
                    providers.getGroups() != null && !providers.getGroups().isEmpty())
            {
                addPaysButton = true;
            }
        }
        // Root offers are added whenever the null category has items, whether or not there are
        // top-level categories.
        if (shopManager.getCategoryItemsCount(null, null) > 0) {
            addRootOffers = true;
        }
        if (config.getRunMode() == XmlRunMode.cashier) {
            addFreePrice = true;
        }
        if (addPaysButton) {
            XmlMainScreenPaysRef paysGroup = new XmlMainScreenPaysRef();
            paysGroup.setCaption("pays.all");
            // The pays button opens the first group of the catalog. The check above guarantees
            // that the group list is not empty.
            paysGroup.setGroupId(Integer.toString(providers.getGroups().get(0).getId()));
            paysGroup.setIcon("pays_icon");
            screen.getItems().add(paysGroup);
        }
        if (expandPayGroups) {
            for (XmlProvidersGroup group : providers.getGroups()) {
                XmlMainScreenPaysRef paysGroup = new XmlMainScreenPaysRef();
                paysGroup.setCaption("pays." + group.getId());
                paysGroup.setGroupId(Integer.toString(group.getId()));
                screen.getItems().add(paysGroup);
                // Only groups whose server name is known get localized captions. updateProviders
                // is the only place that fills this map, so when the catalog came from disk
                // without an update, these captions are not written.
                if (serverProvGroupNames.containsKey(group.getId())) {
                    addLocalizedServerString(serverProvGroupNames.get(group.getId()), terminalLocalization, "pays." + group.getId());
                }
            }
        }
        if (addShopCats) {
            for (DtoShopCategory cat : topCats) {
                XmlMainScreenShopRef catRef = new XmlMainScreenShopRef();
                catRef.setCaption(cat.getName());
                catRef.setCategoryId(cat.getId());
                // Builds initials for the tile, for example "FG" for "fresh green fruit"; see
                // createShortName.
                catRef.setShortName(createShortName(cat.getName()));
                catRef.setColor(cat.getColor());
                screen.getItems().add(catRef);
            }
        }
        if (addRootOffers) {
            // Lists the items of the null category counted above, sorted by popularity. Each item
            // becomes a tile carrying its offer id, price and currency.
            for (DtoShopItem item : shopManager.getCategoryItems(null, 0, -1, ShopManager.Sorting.popularity, null)) {
                XmlMainScreenShopItemRef itemRef = new XmlMainScreenShopItemRef();
                itemRef.setCaption(item.getName());
                itemRef.setOfferId(item.getOfferId());
                itemRef.setPrice(item.getPrice());
                itemRef.setCurrency(item.getCurrency());
                screen.getItems().add(itemRef);
            }
        }
        if (addFreePrice) {
            XmlMainScreenKassa kassa = new XmlMainScreenKassa();
            kassa.setCaption("pays.cashier");
            kassa.setIcon("pays_icon");
            screen.getItems().add(kassa);
        }
        for (XmlLocale xmlLocale : config.getLocales()) {
            Locale l = new Locale(xmlLocale.getLanguage());
            // new Locale normalises the code, so the key can differ from the one stored at 237.
            // When the lookup misses, a fresh map is created for that code.
            Map<String, String> map = terminalLocalization.get(l.getLanguage());
            if (map == null) terminalLocalization.put(l.getLanguage(), map = new HashMap<String, String>());
            // These two fixed captions are written for every configured language, whether or not a
            // pays button or cashier entry was added.
            map.put("pays.all", TextResources.getString(l, "captions.pays.all"));
            map.put("pays.cashier", TextResources.getString(l, "captions.pays.cashier"));
        }
        try {
            // Write it to a file
            JAXBContext jc = JAXBContext.newInstance(XmlMainScreen.class);
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(screen, mainScreenFile);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error generating main screen file " + mainScreenFile, e);
        }
        try {
            // Write localization files
            JAXBContext ctx = JAXBContext.newInstance(XmlLocalization.class);
            Marshaller m = ctx.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // Writes one localization file per language into the localization directory, then
            // reloads the main screen strings. This happens before the read-back, so the UI sees
            // captions that match the new items.
            for (Map.Entry<String, Map<String, String>> e : terminalLocalization.entrySet()) {
                XmlLocalization xmlLocalization = new XmlLocalization();
                xmlLocalization.setLanguage(e.getKey());
                List<XmlLocalizedString> list = new ArrayList<XmlLocalizedString>();
                for (Map.Entry<String, String> s : e.getValue().entrySet()) {
                    list.add(new XmlLocalizedString(s.getKey(), s.getValue()));
                }
                xmlLocalization.setStrings(list);
                File lFile = new File(new File(Main.contentPath, "localization"), "main-screen_" + e.getKey() + ".xml");
                m.marshal(xmlLocalization, lFile);
            }
            TextResources.reload(ContentType.mainScreen);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error generating main screen localization file ", e);
        }
        // Read it back from the written file
        try {
            // menuStructureFile is taken from the file just written, not from the object built in
            // memory. It is assigned only after both the screen file and the localization files
            // were written.
            JAXBContext jc = JAXBContext.newInstance(XmlMainScreen.class);
            Unmarshaller u = jc.createUnmarshaller();
            menuStructureFile = (XmlMainScreen) u.unmarshal(mainScreenFile);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error reading main screen file " + mainScreenFile, e);
        }
    }

    /**
     * Takes the upper-cased first letter of at most the first two whitespace-separated words. For
     * example, "  home appliances sale" gives "HA", "toys" gives "T", and a blank name gives "".
     */
    private String createShortName(String name) {
        if (name.trim().isEmpty()) return "";
        String[] tokens = name.trim().split("\\s+");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < Math.min(2, tokens.length); i++) {
            result.append(Character.toUpperCase(tokens[i].charAt(0)));
        }
        return result.toString();
    }

    /**
     * Replaces the banners field with the parsed file. Any JAXB failure is turned into a
     * ConfigurationException, which stops startModule.
     */
    private void loadBanners(File bannersFile) throws ConfigurationException {
        try {
            JAXBContext jc = JAXBContext.newInstance(XmlBanners.class);
            Unmarshaller u = jc.createUnmarshaller();
            banners = (XmlBanners) u.unmarshal(bannersFile);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error reading banners xml file " + bannersFile, e);
        }
    }

    /**
     * Replaces the providers field. The field keeps its old value when parsing fails, because the
     * assignment happens only after a successful unmarshal.
     */
    private void loadProviders(File providersFile) throws ConfigurationException {
        try {
            JAXBContext jc = JAXBContext.newInstance(XmlProvidersCatalog.class);
            Unmarshaller u = jc.createUnmarshaller();
            providers = (XmlProvidersCatalog) u.unmarshal(providersFile);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error reading providers xml file " + providersFile, e);
        }
    }

    /**
     * Loads the PNG image with the given id from the directory of the given content type.
     * @param type resource type
     * @param id Id of the resource within the resource type.
     * @return the image, or the no-image placeholder when the file is absent or can't be read.
     */
    public BufferedImage getContentImage(ContentType type, String id) {
        String fName = id + ".png";
        // For example, type providers and id "42" resolve to <contentPath>/providers/42.png. This
        // is also where updateProviders stores downloaded icons.
        File file = new File(new File(Main.contentPath, type.getTypeId() ), fName);
        if (!file.exists()) return noImage;
        try {
            return ImageIO.read(file);
        } catch (IOException e) {
            return noImage;
        }
    }

    public XmlBanners getBanners() {
        return banners;
    }

    @Override
    public void stopModule() {
    }

    /**
     * Null until loadMainScreen has first succeeded.
     */
    public XmlMainScreen getMainScreen() {
        return menuStructureFile;
    }

    public XmlProvidersCatalog getProvidersCatalog() {
        return providers;
    }

    /**
     * For each language in the server localization that has a translation of serverId and is also
     * configured on the terminal, stores that translation under terminalId. For example, if the
     * server has "en" and "de" but the terminal only "en", only the "en" map receives the string.
     * Languages without a translation simply lack the key.
     */
    private void addLocalizedServerString(String serverId, Map<String, Map<String, String>> terminalLocalization, String terminalId) {
        for (Map.Entry<String, Map<String, String>> e : TextResources.getServerLocalization().entrySet()) {
            if (e.getValue().get(serverId) == null) continue;
            if (!terminalLocalization.containsKey(e.getKey())) continue;
            terminalLocalization.get(e.getKey()).put(terminalId, e.getValue().get(serverId));
        }
    }

    /**
     * Fetches the provider groups and services from the server. It writes providers.xml.new and
     * one providers_<lang>.xml.new per language, and returns those files for the caller to commit.
     * On failure it deletes whatever it created and returns null. Provider icons are written
     * directly under their final names and are not part of that list.
     */
    private List<File> updateProviders() {
        int shopId = config.getShop().getId();
        ArrayList<File> createdFiles = new ArrayList<File>();
        // With no shop id there is nothing to request. The caller then keeps the providers.xml on
        // disk.
        if (shopId == 0) {
            return null;
        }
        Map<Integer, String> providerImages = new HashMap<Integer, String>();
        File newProvidersFile = new File(Main.contentPath, "providers.xml.new");
        createdFiles.add(newProvidersFile);
        XmlProvidersCatalog catalog = new XmlProvidersCatalog(new ArrayList<>(), new ArrayList<>());
        try {
            Map<String, Map<String, String>> terminalLocalization = new HashMap<String, Map<String, String>>();
            for (XmlLocale locale : config.getLocales()) {
                terminalLocalization.put(locale.getLanguage().toLowerCase(), new HashMap<String, String>());
            }
            ProvidersListResponse providerResponse = (ProvidersListResponse) transactionManager.sendRequest(new GetProvidersRequest(shopManager.getChannelId()));
            if (providerResponse.result != null) {
                for (ProvidersListResponse.Group group : providerResponse.result) {
                    // A group goes into the catalog only if at least one of its services survives
                    // the checks below. Its name is still recorded in serverProvGroupNames either
                    // way.
                    boolean nonEmptyGroup = false;
                    XmlProvidersGroup xmlGroup = new XmlProvidersGroup(group.id);
                    serverProvGroupNames.put(group.id, group.name);
                    // Group names are stored under "group.<id>" for the provider screens, while
                    // loadMainScreen uses "pays.<id>" for the same name.
                    addLocalizedServerString(group.name, terminalLocalization, "group." + group.id);
                    if (group.services != null)
                        serviceLoop:
                        for (ProvidersListResponse.Service service : group.services) {
                            // The service strings are added before the enable and field checks, so
                            // skipped services still leave their names in the localization files.
                            addLocalizedServerString(service.name, terminalLocalization, "provider." + service.id + ".short");
                            addLocalizedServerString(service.name, terminalLocalization, "provider." + service.id + ".full");
                            try {
                                ArrayList<XmlProviderField> fields = new ArrayList<XmlProviderField>();
                                if (!service.enable) {
                                    Main.logger.debug("Provider {} is disabled - skipping", service.name);
                                    continue;
                                }
                                // The provider is built before the field check, but it only
                                // reaches the catalog at the end of the loop body. A "continue"
                                // anywhere before that point discards it.
                                XmlProvider provider = new XmlProvider(service.id, service.name, service.enable, group.id,
                                        /* currency */ "RUB", service.amount_before,
                                        fields);
                                if (service.fields == null || service.fields.isEmpty()) {
                                    // This service doesn't seem functional.
                                    Main.logger.warn("Provider {} has no fields - skipping", service.name);
                                    continue;
                                }
                                for (ProvidersListResponse.Field field : service.fields) {
                                    // Picks the field type: a field with option items is a select,
                                    // keyboard_type 1 means digits and 0 means text. Any other
                                    // value skips the service; the fields added so far are
                                    // discarded with it, since the provider is not yet in the
                                    // catalog.
                                    FieldType fieldType = null;
                                    if (field.field_params != null && field.field_params.items != null) {
                                        fieldType = FieldType.select;
                                    } else if (field.keyboard_type == 1) {
                                        fieldType = FieldType.digits;
                                    } else if (field.keyboard_type == 0) {
                                        fieldType = FieldType.text;
                                    } else {
                                        // The whole provider is skipped, not just this field
                                        Main.logger.warn("Unknown field keyboard type: {}. Provider ignored", field.keyboard_type);
                                        continue serviceLoop;
                                    }
                                    addLocalizedServerString(field.description, terminalLocalization, "field.title." + field.id + ".description");
                                    addLocalizedServerString(field.field_name, terminalLocalization, "field.title." + field.id);
                                    // Examples that are empty or the literal "undefined" get no
                                    // localization entry.
                                    if (field.example != null && !field.example.isEmpty() && !field.example.equals("undefined"))
                                        addLocalizedServerString(field.example, terminalLocalization, "field.example." + field.id);
                                    // Generate validators
                                    List<XmlFieldValidator> validators = null;
                                    // validators stays null when the server sends none. Entries
                                    // without a validator object or without a regex are skipped.
                                    // The error message serves both as the validator message and
                                    // as the suffix of its localization key
                                    // "provider.message.<msg>".
                                    if (field.validators != null && !field.validators.isEmpty()) {
                                        validators = new ArrayList<XmlFieldValidator>();
                                        for (ProvidersListResponse.ValidatorWrapper validatorWrapper : field.validators) {
                                            if (validatorWrapper.validator == null) continue;
                                            ProvidersListResponse.Validator validator = validatorWrapper.validator;
                                            if (validator.reg == null) continue;
                                            validators.add(new XmlFieldValidator(validator.reg, validator.error_msg, null));
                                            addLocalizedServerString(validator.error_msg, terminalLocalization, "provider.message." + validator.error_msg);
                                        }
                                    }
                                    // Generate select options
                                    List<XmlFieldValueOption> options = null;
                                    if (fieldType == FieldType.select) {
                                        options = new ArrayList<XmlFieldValueOption>();
                                        for (ProvidersListResponse.FieldParams.Item item : field.field_params.items) {
                                            // Option ids join the service id, field name and item
                                            // ident. For example, service 7, field "region" and
                                            // ident "north" give "7.region.north", which is
                                            // localized under "field.option.7.region.north".
                                            String sId = service.id + "." + field.field_name + "." + item.ident;
                                            options.add(new XmlFieldValueOption(item.id, sId));
                                            addLocalizedServerString(item.ident, terminalLocalization, "field.option." + sId);
                                        }
                                    }
                                    XmlProviderField provField = new XmlProviderField(field.field_name,
                                            Integer.toString(field.id), service.id + "." + field.field_name,
                                            fieldType, null, validators, null, options);
                                    provider.getFields().add(provField);
                                }
                                nonEmptyGroup = true;
                                catalog.getProviders().add(provider);
                                // Only icons of services that made it into the catalog are queued
                                // for download. Downloading happens after both XML outputs are
                                // written.
                                if (service.big_icon != null && !service.big_icon.isEmpty()) {
                                    providerImages.put(service.id, service.big_icon);
                                }
                            } catch (IllegalArgumentException e) {
                                // Adds the provider name to the message. The generic Exception
                                // handler below catches it, so one bad provider aborts the whole
                                // update.
                                throw new IllegalArgumentException("Error parsing provider " + service.name + ": " + e.getMessage());
                            }
                        }
                    if (nonEmptyGroup)
                        catalog.getGroups().add(xmlGroup);
                }
            }
            JAXBContext ctx = JAXBContext.newInstance(XmlProvidersCatalog.class);
            Marshaller m = ctx.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // The catalog goes to the ".new" file only. The live providers.xml is replaced later
            // by commitContentFiles.
            m.marshal(catalog, newProvidersFile);

            ctx = JAXBContext.newInstance(XmlLocalization.class);
            m = ctx.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            for (Map.Entry<String, Map<String, String>> e : terminalLocalization.entrySet()) {
                XmlLocalization xmlLocalization = new XmlLocalization();
                xmlLocalization.setLanguage(e.getKey());
                List<XmlLocalizedString> list = new ArrayList<XmlLocalizedString>();
                for (Map.Entry<String, String> s : e.getValue().entrySet()) {
                    list.add(new XmlLocalizedString(s.getKey(), s.getValue()));
                }
                xmlLocalization.setStrings(list);
                File lFile = new File(new File(Main.contentPath, "localization"), "providers_" + e.getKey() + ".xml.new");
                m.marshal(xmlLocalization, lFile);
                // Each localization file is recorded so that the caller can commit it, or so that
                // the error handlers below can delete it.
                createdFiles.add(lFile);
            }
            // Download images
            File imageDir = new File(Main.contentPath, ContentType.providers.contentTypeId);
            if (!imageDir.exists()) imageDir.mkdirs();
            for (Map.Entry<Integer, String> e : providerImages.entrySet()) {
                try {
                    File imageFile = new File(imageDir, e.getKey() + ".png");
                    transactionManager.downloadInternetFile(imageFile, e.getValue());
                    resizeProviderLog(imageFile);
                } catch (IOException e1) {
                    Main.logger.warn("Error downloading provider image {} of provider {}", e.getValue(), e.getKey());
                    Main.logger.warn("Download error:", e1);
                }
            }
        } catch (TransactionException e) {
            // Each failure path deletes the ".new" files written so far and returns null, so the
            // caller keeps the current providers.xml.
            Main.logger.warn("Error updating providers", e);
            deleteContentFiles(createdFiles);
            return null;
        } catch (JAXBException e) {
            Main.logger.error("Error serializing new providers file", e);
            deleteContentFiles(createdFiles);
            return null;
        } catch (Exception e) {
            Main.logger.warn("Error parsing server's provider list", e);
            deleteContentFiles(createdFiles);
            return null;
        }
        return createdFiles;
    }

    private static final int PROVIDER_ICON_WIDTH = 72;
    private static final int PROVIDER_ICON_HEIGHT = 72;

    /**
     * Shrinks an icon in place so that it fits 72×72 while keeping its aspect ratio. Images with
     * either side at or below 72 are left as they are. For example, 200×100 gives ratios 0.36 and
     * 0.72, the smaller one is used, and the result is 72×36.
     */
    private void resizeProviderLog(File imageFile) throws IOException {
        BufferedImage source = ImageIO.read(imageFile);
        if (source == null) throw new IOException("Unsupported image format: " + imageFile);
        // Past this check both sides exceed 72, so both ratios are below 1.
        if (source.getWidth() <= PROVIDER_ICON_WIDTH || source.getHeight() <= PROVIDER_ICON_HEIGHT) return;
        double ratiox = (double) PROVIDER_ICON_WIDTH / (double) source.getWidth();
        double ratioy = (double) PROVIDER_ICON_HEIGHT / (double) source.getHeight();
        double ratio = 1.0;
        if (ratiox > 1 && ratioy < 1) {
            ratio = ratioy;
        } else if (ratiox < 1 && ratioy > 1) {
            ratio = ratiox;
        } else ratio = Math.min(ratiox, ratioy);
        int destWidth = (int) (source.getWidth() * ratio);
        int destHeight = (int) (source.getHeight() * ratio);
        // Keep the source image type; custom types fall back to a standard one
        int type = source.getType();
        if (type == BufferedImage.TYPE_CUSTOM) {
            type = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
        }
        // The scaled image overwrites the source file under the same name, always as PNG.
        BufferedImage newBuffer = new BufferedImage(destWidth, destHeight, type);
        Graphics2D g2 = (Graphics2D) newBuffer.getGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(source, 0, 0, destWidth, destHeight, 0, 0, source.getWidth(), source.getHeight(), null);
            ImageIO.write(newBuffer, "png", imageFile);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Ignores whether each delete succeeded; files that don't exist are simply skipped by
     * File.delete.
     */
    private void deleteContentFiles(List<File> files) {
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Renames each file to "<name>.old", removing a stale backup first. It returns the ".old"
     * names for every input file, and these are later passed to rollbackFiles or
     * deleteContentFiles.
     */
    private List<File> backupContentFiles(List<File> files) {
        List<File> result = new ArrayList<File>();
        for (File f : files) {
            File newFile = new File(f.getParent(), f.getName() + ".old");
            if (newFile.exists())
                newFile.delete();
            f.renameTo(newFile);
            result.add(newFile);
        }
        return result;
    }

    /**
     * Currency sign drawn after the price on each banner; loaded in startModule.
     */
    private BufferedImage bannerRouble;

    /**
     * Requests the slider offers of every request type and renders one banner per offer. It then
     * deletes files in the banners directory that are not PNGs, or whose numeric base name is not
     * a current offer id. A server error jumps past that cleanup, and banners.xml is then written
     * with only the ids gathered so far, which may be none.
     */
    private void loadBanners() {
        Set<Integer> actualBanners = new HashSet<Integer>();
        try {
            File dirBanners = new File(Main.contentPath, ContentType.banners.contentTypeId);
            dirBanners.mkdirs();
            for (GetSliderOffersRequest.Type type : GetSliderOffersRequest.Type.values()) {
                SliderOffersResponse response = (SliderOffersResponse) transactionManager.sendRequest(
                        new GetSliderOffersRequest(shopManager.getProfileId(), shopManager.getChannelId(),
                                type));
                if (response.result.offers != null) {
                    for (SliderOffersResponse.Offer o : response.result.offers) {
                        try {
                            updateOfferBanner(o);
                            // An id is added only after its banner was rendered or found up to
                            // date. An offer whose banner failed is therefore removed from the
                            // directory and left out of banners.xml.
                            actualBanners.add(o.id);
                        } catch (Exception e) {
                            Main.logger.warn("Error loading banner for offer "+o.id, e);
                        }
                    }
                }
            }
            File[] existingFiles = dirBanners.listFiles();
            for (File f : existingFiles) {
                String name = f.getName();
                if (!name.endsWith(".png")) {
                    f.delete();
                    Main.logger.debug("Deleting junk banner file {}", f);
                } else {
                    // Strips the extension, so "1234.png" is matched against offer id 1234.
                    String id = name.substring(0, name.lastIndexOf('.'));
                    if (!actualBanners.contains(Integer.parseInt(id))) {
                        Main.logger.debug("Deleting obsolete banner {}", f);
                        f.delete();
                    }
                }
            }
        } catch (TransactionException e) {
            Main.logger.warn("Couldn't fetch bonus categories", e);
        }
        XmlBanners banners = new XmlBanners();
        banners.setBanners(new ArrayList<XmlBanner>());
        // actualBanners is a HashSet, so banner order in the file follows set iteration, not the
        // server's order. Each banner opens the shop with its offer id as the target.
        for (int id : actualBanners) {
            XmlBanner b = new XmlBanner();
            b.setTargetId(Integer.toString(id));
            b.setClickType(XmlBanner.ClickType.shop);
            b.setId(Integer.toString(id));
            banners.getBanners().add(b);
        }
        try {
            JAXBContext jc = JAXBContext.newInstance(XmlBanners.class);
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(banners, new File(Main.contentPath, "banners.xml"));
        } catch (JAXBException e) {
            Main.logger.warn("Error marshalling banners file", e);
        }
    }

    /**
     * A 628×245 banner holds a 245×245 picture on the left; text and the QR code start at x=277.
     */
    private static final int BANNER_WIDTH = 628;
    private static final int BANNER_HEIGHT = 245;
    private static final int BANNER_PIC_WIDTH = 245;
    private static final int BANNER_PIC_HEIGHT = 245;

    /**
     * Throws when the offer is not in the shop database; the caller then logs it and skips the
     * banner. The change date is time_update when present, otherwise time_create. The first
     * picture's update date replaces it only if it is later.
     */
    private void updateOfferBanner(SliderOffersResponse.Offer o) throws ConfigurationException {
        Main.logger.debug("Updating banner for offer {} ({})...", o.id, o.name);
        DtoShopItemDetails shopItem = shopManager.getItemDetails(Integer.toString(o.id));
        if (shopItem == null) throw new ConfigurationException("Shop offer wasn't found in the database");
        Date lastOfferUpdate;
        try {
            lastOfferUpdate = Utils.parseServerDate(o.time_create);
            if (o.time_update != null)
                lastOfferUpdate = Utils.parseServerDate(o.time_update);
            if (o.pictures != null && o.pictures.size() > 0) {
                Date d = Utils.parseServerDate(o.pictures.get(0).date_update);
                if (d.after(lastOfferUpdate)) lastOfferUpdate = d;
            }
        } catch (ParseException e) {
            throw new ConfigurationException(e);
        }
        File bannerFile = new File(new File(Main.contentPath, ContentType.banners.contentTypeId), Integer.toString(o.id) + ".png");
        if (bannerFile.lastModified() >= lastOfferUpdate.getTime()) {
            Main.logger.debug("Banner is up to date");
            return;
        }
        BufferedImage bannerImage = new BufferedImage(BANNER_WIDTH, BANNER_HEIGHT, BufferedImage.TYPE_4BYTE_ABGR_PRE);
        Graphics2D g = (Graphics2D) bannerImage.getGraphics();
        try {
            Color bgColor = new Color(235, 235, 235);
            g.setColor(bgColor);
            g.fillRect(0, 0, bannerImage.getWidth(), bannerImage.getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The offer picture is fitted into the 245×245 left square on the same background
            // colour and drawn at the top-left corner.
            BufferedImage offerImage = UiUtils.resizeImage(
                    shopManager.getItemPicture(shopItem, 0, ShopManager.PictureResolution.medium),
                    BANNER_PIC_WIDTH, BANNER_PIC_HEIGHT, bgColor);
            g.drawImage(offerImage, 0,0, null);
            // Write the name
            Rectangle nameRect = new Rectangle(277, 3, 350, 140);
            Font nameFont = new Font("Serif", Font.BOLD, 25);
            g.setFont(nameFont);
            // The name is wrapped to the width of nameRect and then drawn centred vertically
            // inside it.
            String name = UiUtils.wrapText(g, g.getFontMetrics(), o.name, nameRect, 4);
            XmlFontFace fontFace = new XmlFontFace();
            fontFace.setBold(true);
            fontFace.setColor("#272727");
            fontFace.setFont(nameFont);
            fontFace.setState(UiState.normal);
            UiUtils.drawText(g, fontFace, name, UiVerticalAlign.center, UiHorizontalAlign.left, nameRect);
            // Write the price
            NumberFormat priceFormat = NumberFormat.getNumberInstance(config.getMainLocale());
            priceFormat.setMinimumFractionDigits(0);
            priceFormat.setMaximumFractionDigits(2);
            String price = priceFormat.format(new BigDecimal(o.price));
            Font priceFont = new Font("Serif", Font.BOLD, 48);
            g.setFont(priceFont);
            g.setColor(new Color(39, 39, 39));
            Rectangle2D priceRect = g.getFontMetrics().getStringBounds(price, g);
            g.drawString(price, 277, 192);
            // The sign is placed one space-width after the price text, with its bottom on the
            // baseline y=192. For example, a price width of 100 and a space width of 12 give
            // x=389.
            g.drawImage(bannerRouble, 277 + (int) priceRect.getWidth() + (int) g.getFontMetrics().getStringBounds(" ", g).getWidth(),
                    192 - bannerRouble.getHeight(), null);
            // Draw a QR code
            String url = o.url;
            // The URL is encoded with low error correction and a one-module margin into a 74×74
            // matrix. Each set cell is painted as one pixel inside a white square at (534,150).
            if (url != null) {
                Map<EncodeHintType,Object> hintMap = new HashMap<EncodeHintType,Object>();
                hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                hintMap.put(EncodeHintType.MARGIN, 1);
                g.setColor(Color.white);
                g.fillRect(534, 150, 74, 74);
                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                g.setColor(Color.black);
                try {
                    BitMatrix byteMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, 74, 74, hintMap);
                    for (int i = 0; i < byteMatrix.getWidth(); i++) {
                        for (int j = 0; j < byteMatrix.getHeight(); j++) {
                            if (byteMatrix.get(i, j))
                                g.fillRect(i + 534, j + 150, 1, 1);
                        }
                    }
                } catch (WriterException e) {
                    throw new ConfigurationException("Error generating QR code");
                }
            }
            // Write the details text
            Font detailsFont = new Font("Serif", Font.BOLD, 18);
            g.setColor(new Color(101, 185, 161));
            g.setFont(detailsFont);
            g.drawString(TextResources.getString("captions.details_banner"), 277, 218);
        } finally {
            g.dispose();
        }
        try {
            // The file is written before its time is set, so a failed write leaves no up-to-date
            // timestamp behind.
            ImageIO.write(bannerImage, "PNG", bannerFile);
        } catch (IOException e) {
            throw new ConfigurationException("Error writing banner file " + bannerFile, e);
        }
        bannerFile.setLastModified(lastOfferUpdate.getTime());
    }

    public BufferedImage getNoImage() {
        return noImage;
    }

    /**
     * True when a catalog is loaded and lists at least one provider; groups are not checked here.
     */
    public boolean hasAnyProviders() {
        if (providers == null) return false;
        return providers.getProviders() != null && !providers.getProviders().isEmpty();
    }
}
