/*
 * Builds and loads the terminal's on-disk content at startup: a provider catalog and its
 * per-language strings fetched from the server, the generated main-screen layout, info pages and
 * promo slider offers. startModule runs these steps in a fixed order. The fallback image comes
 * first, then providers, then the main screen, which reads the provider catalog and the group
 * names that the provider step collected. Provider files are written with a .new suffix and
 * swapped in while the current files are kept as .old; the .old files are restored if loading the
 * new catalog fails. Each main-screen build writes main-screen.xml and its localization files,
 * then reads the XML back as the in-memory screen that getMainScreen returns.
 */
package net.garvetra.tso.core;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.common.XmlLocalization;
import net.garvetra.tso.config.jaxb.common.XmlLocalizedString;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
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
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetPagesRequest;
import net.garvetra.tso.core.server.req.GetProvidersRequest;
import net.garvetra.tso.core.server.req.GetSliderOffersRequest;
import net.garvetra.tso.core.server.resp.GetPagesResponse;
import net.garvetra.tso.core.server.resp.ProvidersListResponse;
import net.garvetra.tso.core.server.resp.SliderOffersResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ZippedHtmlModel;
import net.garvetra.tso.ui.screens.InfoScreen;
import net.garvetra.tso.ui.screens.dialogs.SliderScreen;

/**
 * Manages and loads application's content
 */
public class ContentManager implements AppModule {
    public final static int PIPO_PROVIDER = 51;

    /**
     * Content kinds. The id of each kind names the subdirectory under the content path that holds
     * its images, and the prefix of its localization files, such as providers_en.xml.
     */
    public enum ContentType {
        mainScreen("main-screen"),
        providers("providers"),
        payMethods("pay-methods"),
        commercials("commercials");

        private String contentTypeId;

        ContentType(String contentTypeId) {
            this.contentTypeId = contentTypeId;
        }

        public String getTypeId() {
            return contentTypeId;
        }
    }

    /**
     * Bounding box for downloaded provider icons; larger images are shrunk to fit inside it.
     */
    private static final int PROVIDER_ICON_WIDTH = 72;
    private static final int PROVIDER_ICON_HEIGHT = 72;

    /**
     * Injected collaborators. Every use of progress is null-checked, so the module runs without a
     * progress window, while the other four are dereferenced without a check.
     */
    @UiAutowire private ProgressWindow progress;
    @UiAutowire private PaysManager paysManager;
    @UiAutowire private TransactionManager transactionManager;
    @UiAutowire private PosConfiguration config;
    @UiAutowire private ShopManager shopManager;

    /**
     * Screen read back from main-screen.xml after each rebuild; null until the first build
     * succeeds.
     */
    private XmlMainScreen mainScreen;
    /**
     * Fallback image from the classpath, returned whenever a content image is missing or reading
     * it throws.
     */
    private BufferedImage noImage;
    /**
     * Catalog unmarshalled from providers.xml; null until loadProviders succeeds. loadMainScreen
     * consults it to decide which payment tiles to show.
     */
    private XmlProvidersCatalog providers;
    /**
     * Server group id to server-side group name. updateProviders fills it and loadMainScreen uses
     * it to copy localized names for the pays.<id> captions. It stays empty when the provider
     * update is skipped or fails before any group is read.
     */
    private Map<Integer, String> serverProvGroupNames = new HashMap<>();
    /**
     * Pages for the info screen, appended in order by loadAboutInfoContent; the getter hands out
     * this list itself.
     */
    private List<InfoScreen.ContentPage> aboutContents = new ArrayList<>();
    /**
     * Slider items per offer type, filled by loadPromoOffers; a type absent from the map had no
     * enabled offers or its request failed.
     */
    private final Map<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> sliders = new HashMap<>();

    @Override
    public void preStartModule() {
        if (progress != null)
            progress.addSteps(1);
    }

    @Override
    public void startModule() throws ConfigurationException {
        if (progress != null) {
            progress.setProgressText(this, TextResources.getString("progress.loading_content"));
        }

        // contentFiles gathers the current provider files to back up. newContentFiles receives the
        // .new files from updateProviders, or null when there is nothing to swap in.
        List<File> contentFiles = new ArrayList<>();
        List<File> newContentFiles = new ArrayList<>();

        //loading noimage
        try (InputStream noImageStream = this.getClass().getResourceAsStream("/noimage.png")) {
            // The stream is closed by try-with-resources; an IOException while reading stops
            // startup with a ConfigurationException.
            noImage = ImageIO.read(noImageStream);
        } catch (IOException e) {
            throw new ConfigurationException("Image 'noimage.png' not found");
        }

        //loading providers
        Main.logger.info("Loading providers...");
        if (progress != null)
            progress.setProgressText(this, TextResources.getString("progress.load_pay_providers"));

        contentFiles.clear();
        newContentFiles.clear();

        // Setting the system property debug.omitProviders to true skips the server request and
        // loads whatever providers.xml is already on disk.
        if (Boolean.parseBoolean(System.getProperty("debug.omitProviders", Boolean.toString(false))))
            newContentFiles = null;
        else
            newContentFiles = updateProviders();

        // Swap sequence: rename the current providers.xml and providers_xx.xml to .old, rename the
        // .new files into place, parse the new catalog, and only then delete the .old copies. On
        // any failure the new files are deleted, the .old copies are renamed back and the old
        // catalog is parsed again; a failure in that second parse propagates out of startModule.
        if (newContentFiles != null) {
            contentFiles.add(new File(Main.contentPath, "providers.xml"));
            contentFiles.addAll(getLocalizationFiles(ContentType.providers));
            List<File> backedUpFiles = backupContentFiles(contentFiles);

            try {
                commitContentFiles(newContentFiles);
                loadProviders(new File(Main.contentPath, "providers.xml"));
                deleteContentFiles(backedUpFiles);
            } catch (Exception e) {
                deleteContentFiles(newContentFiles);
                rollbackFiles(backedUpFiles);
                loadProviders(new File(Main.contentPath, "providers.xml"));
            }
            // Runs on both the success path and the rollback path, so the provider strings match
            // whichever files ended up on disk.
            TextResources.reload(ContentType.providers);
        } else {
            // no new provider files - load the existing ones
            loadProviders(new File(Main.contentPath, "providers.xml"));
        }

        //loading main screen
        Main.logger.info("Loading main screen content...");
        // Must follow the provider step, because the main-screen layout depends on the loaded
        // catalog and on serverProvGroupNames.
        loadMainScreen(new File(Main.contentPath, "main-screen.xml"));

        loadAboutInfoContent();
        // Promo offers are optional, so a TransactionException here only leaves sliders without
        // entries and does not stop startup.
        try {
            loadPromoOffers();
        } catch (TransactionException e) {
            //just ignore and dont load
        }

        if (progress != null)
            progress.stepIt();
    }

    /**
     * Rebuilds main-screen.xml and its localization from the current shop and provider state, and
     * returns the number of counted tiles. On a ConfigurationException the error is logged and 0
     * is returned. mainScreen is assigned only at the very end of the build, so it keeps its
     * previous value, though files may already have been rewritten.
     */
    public Integer refreshMainScreen() {
        try {
            return loadMainScreen(new File(Main.contentPath, "main-screen.xml"));
        } catch (ConfigurationException e) {
            Main.logger.error("Error refreshing main screen", e);
            return 0;
        }
    }

    public void refreshPayTypes() throws ConfigurationException, TransactionException {
    }

    /**
     * Fills aboutContents with the server pages flagged show_in_header, in server order. It then
     * appends the locally stored developer page from info/about-developer-company.html, under the
     * captions.about title with id aboutDeveloper. Any exception ends the method silently, so
     * pages added before the failure stay and the developer page may be missing.
     */
    private void loadAboutInfoContent() {
        try {
            GetPagesResponse pages = (GetPagesResponse) transactionManager.sendRequest(new GetPagesRequest(paysManager.getProfileId()));
            // A null response or a null result list adds no server pages, but the developer page
            // is still added.
            if (pages != null && pages.result != null) {
                for (GetPagesResponse.Content content : pages.result) {
                    if (content.show_in_header) {
                        aboutContents.add(new InfoScreen.ContentPage(content.title, content.url_pages, content.content));
                    }
                }
            }

            ZippedHtmlModel aboutDeveloper = new ZippedHtmlModel(new File(new File(Main.contentPath, "info"),
                "about-developer-company.html")) {
            };
            aboutDeveloper.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
            String htmlAboutDeveloper = aboutDeveloper.getHtml();
            aboutContents.add(new InfoScreen.ContentPage(TextResources.getString("captions.about"), "aboutDeveloper",
                htmlAboutDeveloper));
        }
        catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Gifts and local offers are not requested. A TransactionException skips only the type whose
     * request failed. A type gets an entry only when its offers are non-empty and enabled.
     */
    private void loadPromoOffers() throws TransactionException {
        // Every type that is requested is sent with the shop manager's profile and channel ids.
        for (GetSliderOffersRequest.Type type : GetSliderOffersRequest.Type.values()) {
            if (type != GetSliderOffersRequest.Type.gifts && type != GetSliderOffersRequest.Type.local) {
                SliderOffersResponse response;
                try {
                    response = (SliderOffersResponse) transactionManager.sendRequest(
                        new GetSliderOffersRequest(shopManager.getProfileId(), shopManager.getChannelId(), type));
                } catch (TransactionException e) {
                    continue;
                }
                if (response.result.offers != null && !response.result.offers.isEmpty() &&
                    response.result.enable) {
                    // A fresh list replaces any earlier entry for the type, and each offer
                    // contributes one SliderItem built from its id, in response order.
                    sliders.put(type, new ArrayList<>());
                    for (SliderOffersResponse.Offer offer : response.result.offers)
                        sliders.get(type).add(new SliderScreen.SliderItem(offer.id));
                }
            }
        }
    }

    /**
     * Undoes backupContentFiles: each x.old is renamed back to x after deleting whatever x now
     * holds, so providers_en.xml.old becomes providers_en.xml. Names without the .old suffix are
     * ignored, and rename results are not checked.
     */
    private void rollbackFiles(List<File> files) {
        for (File f : files) {
            if (!f.getName().endsWith(".old"))
                continue;
            File newFile = new File(f.getParent(), f.getName().substring(0, f.getName().length() - 4));
            if (newFile.exists())
                //noinspection ResultOfMethodCallIgnored
                newFile.delete();
            //noinspection ResultOfMethodCallIgnored
            f.renameTo(newFile);
        }
    }

    /**
     * Moves staged files into place: each x.new replaces x, so providers.xml.new becomes
     * providers.xml. The existing x is deleted first because File.renameTo may fail when the
     * target exists on some platforms. Files without the .new suffix are skipped.
     */
    private void commitContentFiles(List<File> files) {
        for (File f : files) {
            if (!f.getName().endsWith(".new"))
                continue;
            File newFile = new File(f.getParent(), f.getName().substring(0, f.getName().length() - 4));
            if (newFile.exists())
                //noinspection ResultOfMethodCallIgnored
                newFile.delete();
            //noinspection ResultOfMethodCallIgnored
            f.renameTo(newFile);
        }
    }

    /**
     * Lists the current localization files of a content type in contentPath/localization that
     * match <typeId>_<two word characters>.xml. For example, providers_en.xml matches, but
     * providers_en.xml.new and providers_en.xml.old do not. When the directory is missing,
     * listFiles returns null and the result is an empty list.
     */
    private List<File> getLocalizationFiles(final ContentType type) {
        List<File> result = new ArrayList<>();
        File dir = new File(Main.contentPath, "localization");
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches("^" + type.contentTypeId + "_\\w{2}\\.xml$");
            }
        });
        if (files != null)
            for (File f : files)
                result.add(f);
        return result;
    }

    /**
     * Decides which tiles to show, writes main-screen.xml and one main-screen_<lang>.xml per
     * configured language, reloads the main-screen strings, then unmarshals the file back into
     * mainScreen. Returns the number of tiles added, not counting the coffee shortcut.
     */
    private Integer loadMainScreen(File mainScreenFile) throws ConfigurationException {
        Integer totalItems = 0;
        XmlMainScreen screen = new XmlMainScreen();
        screen.setItems(new ArrayList<>());

        List<DtoShopCategory> topCats = shopManager.getTopLevelCategories();
        // Keys are the lower-cased language codes of the configured locales; only these languages
        // receive localization entries from server strings.
        Map<String, Map<String, String>> terminalLocalization = new HashMap<>(); //by lang code , id->string
        for (XmlLocale locale : config.getLocales())
            terminalLocalization.put(locale.getLanguage().toLowerCase(), new HashMap<>());

        boolean expandPayGroups = false;
        boolean addShopCats = false;
        boolean addFreePrice = false;
        boolean addPaysButton = false;
        boolean addRootOffers = false;
        // With no shop categories, each provider group becomes its own tile; with categories, a
        // single all-payments tile is shown beside them. Both cases need a catalog with at least
        // one provider and one group. Three groups and no categories give three pays tiles; two
        // categories with the same catalog give one pays tile plus two category tiles.
        if (topCats.isEmpty()) {
            if (providers != null && providers.getProviders() != null && !providers.getProviders().isEmpty()
                && providers.getGroups() != null &&
                !providers.getGroups().isEmpty())
                expandPayGroups = true;
        } else {
            addShopCats = true;
            if (providers != null && providers.getProviders() != null && !providers.getProviders().isEmpty()
                && providers.getGroups() != null &&
                !providers.getGroups().isEmpty())
                addPaysButton = true;
        }

        // Items in the root category are listed as separate offer tiles after the categories.
        if (shopManager.getRootCategoryItemsCount() > 0)
            addRootOffers = true;

        // The free-amount tile appears only in cashier run mode.
        if (config.getRunMode() == XmlRunMode.cashier)
            addFreePrice = true;

        if (addPaysButton) {
            XmlMainScreenPaysRef paysGroup = new XmlMainScreenPaysRef();
            paysGroup.setCaption("pays.all");
            // The all-payments tile opens the first group of the catalog; the non-empty check
            // above guarantees that group exists.
            paysGroup.setGroupId(Integer.toString(providers.getGroups().get(0).getId()));
            paysGroup.setIcon("pays_icon");
            // Inserted at index 0; the cashier tile inserted later at index 0 pushes it to second
            // place.
            screen.getItems().add(0, paysGroup);
            totalItems++;
        }

        //Adding service providers groups - but skipping providers directly
        if (expandPayGroups) {
            // Caption keys are pays.<id>. A key gets the localized server group name in each
            // configured language that has one; other languages get no entry for it from here.
            for (XmlProvidersGroup group : providers.getGroups()) {
                XmlMainScreenPaysRef paysGroup = new XmlMainScreenPaysRef();
                paysGroup.setCaption("pays." + group.getId());
                paysGroup.setGroupId(Integer.toString(group.getId()));
                screen.getItems().add(paysGroup);
                totalItems++;
                if (serverProvGroupNames.containsKey(group.getId()))
                    addLocalizedServerString(serverProvGroupNames.get(group.getId()), terminalLocalization,
                        "pays." + group.getId());
            }
        }

        if (addShopCats) {
            for (DtoShopCategory cat : topCats) {
                XmlMainScreenShopRef catRef = new XmlMainScreenShopRef();
                catRef.setCaption(cat.getName());
                catRef.setCategoryId(cat.getId());
                // The short name is the first two characters upper-cased, so a category named
                // drinks shows DR.
                catRef.setShortName(createShortName(cat.getName(), 2));
                catRef.setColor(cat.getColor());
                screen.getItems().add(catRef);
                totalItems++;
            }
        }

        if (addRootOffers) {
            // Offers come sorted by offer name, and each tile copies the item's name, offer id,
            // price and currency.
            for (DtoShopItem item : shopManager.getCategoryItems(null, true, 0, -1, ShopManager.Sorting.offerName, null)) {
                XmlMainScreenShopItemRef itemRef = new XmlMainScreenShopItemRef();
                itemRef.setCaption(item.getName());
                itemRef.setOfferId(item.getOfferId());
                itemRef.setPrice(item.getPrice());
                itemRef.setCurrency(item.getCurrency());
                screen.getItems().add(itemRef);
                totalItems++;
            }
        }

        // Добавляем произвольную сумму только при необходимости
        if (addFreePrice) {
            XmlMainScreenKassa kassa = new XmlMainScreenKassa();
            kassa.setCaption("pays.cashier");
            kassa.setIcon("pays_icon");
            // Placed at index 0 after every other front insertion, so in cashier mode the
            // free-amount tile is first, ahead of the all-payments tile.
            screen.getItems().add(0, kassa);
            totalItems++;
        }

        // We add a coffee shop as an item of the main menu when the corresponding MDB device is detected
        if (config.getCoffeeMaker().isMDB()) {
            // The coffee shortcut carries only a caption and a short name, with no category id,
            // and is not counted in totalItems. Its caption must have at least two characters for
            // substring(0, 2).
            XmlMainScreenShopRef coffeeShortcut = new XmlMainScreenShopRef();
            coffeeShortcut.setCaption(TextResources.getString("captions.coffee"));
            coffeeShortcut.setShortName(TextResources.getString("captions.coffee").toUpperCase().substring(0, 2));
            screen.getItems().add(coffeeShortcut);
        }

        //filling terminal localization
        for (XmlLocale xmlLocale : config.getLocales()) {
            // For every configured language, the captions of the all-payments and cashier tiles
            // are taken from the application's own captions.pays.* resources. Locale normalizes
            // the language code, and a map missing under that form is created here.
            Locale l = new Locale(xmlLocale.getLanguage());
            Map<String, String> map = terminalLocalization.get(l.getLanguage());
            if (map == null)
                terminalLocalization.put(l.getLanguage(), map = new HashMap<>());
            map.put("pays.all", TextResources.getString(l, "captions.pays.all"));
            map.put("pays.cashier", TextResources.getString(l, "captions.pays.cashier"));
        }

        // main-screen.xml is overwritten before the localization is written; if localization
        // fails, the new layout file stays on disk while mainScreen keeps its old value.
        try {
            JAXBContext jc = JAXBContext.newInstance(XmlMainScreen.class);
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(screen, mainScreenFile);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error generating main screen file " + mainScreenFile, e);
        }
        try {
            JAXBContext ctx = JAXBContext.newInstance(XmlLocalization.class);
            Marshaller m = ctx.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            for (Map.Entry<String, Map<String, String>> e : terminalLocalization.entrySet()) {
                XmlLocalization xmlLocalization = new XmlLocalization();
                xmlLocalization.setLanguage(e.getKey());
                List<XmlLocalizedString> list = new ArrayList<>();
                for (Map.Entry<String, String> s : e.getValue().entrySet())
                    list.add(new XmlLocalizedString(s.getKey(), s.getValue()));
                xmlLocalization.setStrings(list);

                // One file per language, such as contentPath/localization/main-screen_en.xml,
                // overwritten on each rebuild; the reload after the loop makes TextResources pick
                // them up.
                File lFile = new File(new File(Main.contentPath, "localization"), "main-screen_" + e.getKey() + ".xml");
                m.marshal(xmlLocalization, lFile);
            }
            TextResources.reload(ContentType.mainScreen);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error generating main screen localization file ", e);
        }

        // Reading the written file back, rather than keeping screen, makes mainScreen exactly what
        // the XML yields; a failed read leaves the previous screen in place.
        try {
            JAXBContext jc = JAXBContext.newInstance(XmlMainScreen.class);
            Unmarshaller u = jc.createUnmarshaller();
            mainScreen = (XmlMainScreen) u.unmarshal(mainScreenFile);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error reading main screen file " + mainScreenFile, e);
        }

        return totalItems;
    }

    /**
     * Returns the first len characters upper-cased, or the whole name upper-cased if it is
     * shorter; a blank name gives an empty string. Only the blank check trims, so " ab" with len 2
     * gives " A". name must not be null.
     */
    public static String createShortName(String name, int len) {
        if (name.trim().isEmpty())
            return "";
        else {
            if (name.length() > len)
                return name.substring(0, len).toUpperCase();
            else
                return name.toUpperCase();
        }
    }

    /**
     * Replaces providers with the parsed catalog. On a parse error the field keeps its previous
     * value and a ConfigurationException is thrown.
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
     * Looks up contentPath/<typeId>/<id>.png, for example providers/7.png for provider 7, and
     * falls back to noImage when the file is missing or reading throws.
     */
    public BufferedImage getContentImage(ContentType type, String id) {
        String fName = id + ".png";
        File file = new File(new File(Main.contentPath, type.getTypeId()), fName);
        if (!file.exists())
            return noImage;

        try {
            return ImageIO.read(file);
        } catch (IOException e) {
            return noImage;
        }
    }

    /**
     * Copies one server string into the terminal maps. For each language in the server
     * localization that has a value for serverId and is a configured terminal language, the value
     * is stored under terminalId. Other languages are left without the key.
     */
    private void addLocalizedServerString(String serverId, Map<String, Map<String,
        String>> terminalLocalization, String terminalId) {
        for (Map.Entry<String, Map<String, String>> e : TextResources.getServerLocalization().entrySet())
            if (e.getValue().get(serverId) != null && terminalLocalization.containsKey(e.getKey()))
                terminalLocalization.get(e.getKey()).put(terminalId, e.getValue().get(serverId));
    }

    /**
     * Builds a fresh provider catalog from the server and stages it: providers.xml.new, one
     * providers_<lang>.xml.new per configured language, and the downloaded icons. Returns the
     * staged files for commit, or null when the shop id is 0 or any step other than an icon
     * download fails; on such a failure the staged files are deleted.
     */
    private List<File> updateProviders() {
        int shopId = config.getShop().getId();
        ArrayList<File> createdFiles = new ArrayList<>();

        // Shop id 0 means no update is attempted, and the caller loads the existing providers.xml.
        if (shopId == 0)
            return null;

        Map<Integer, String> providerImages = new HashMap<>(); //servId->URL
        File newProvidersFile = new File(Main.contentPath, "providers.xml.new");
        // Registered before anything is written, so the cleanup in the catch blocks covers it even
        // if marshalling fails partway.
        createdFiles.add(newProvidersFile);
        XmlProvidersCatalog catalog = new XmlProvidersCatalog(new ArrayList<>(), new ArrayList<>());
        try {
            Map<String, Map<String, String>> terminalLocalization = new HashMap<>(); //by lang code , id->string
            for (XmlLocale locale : config.getLocales())
                terminalLocalization.put(locale.getLanguage().toLowerCase(), new HashMap<>());

            ProvidersListResponse providerResponse = (ProvidersListResponse) transactionManager.sendRequest(
                new GetProvidersRequest(shopManager.getChannelId()));
            if (providerResponse.result != null) {
                for (ProvidersListResponse.Group group : providerResponse.result) {
                    boolean nonEmptyGroup = false;
                    XmlProvidersGroup xmlGroup = new XmlProvidersGroup(group.id);
                    // Group names are recorded, and localized under group.<id>, for every server
                    // group, including groups that end up empty and are left out of the catalog.
                    serverProvGroupNames.put(group.id, group.name);
                    addLocalizedServerString(group.name, terminalLocalization, "group." + group.id);
                    if (group.services != null) {
                        l1:
                        for (ProvidersListResponse.Service service : group.services) {
                            // Names are localized before the enable check, so disabled providers
                            // still get short and full name strings.
                            addLocalizedServerString(service.name, terminalLocalization, "provider." + service.id + ".short");
                            addLocalizedServerString(service.name, terminalLocalization, "provider." + service.id + ".full");
                            try {
                                ArrayList<XmlProviderField> fields = new ArrayList<>();
                                if (!service.enable) {
                                    Main.logger.debug("Provider {} is disabled - skipping", service.name);
                                    continue;
                                }

                                // Every provider is stored with currency RUB, and its fields are
                                // appended afterwards through provider.getFields().
                                XmlProvider provider = new XmlProvider(service.id, service.name, service.enable,
                                    group.id, "RUB", service.amount_before, fields);
                                if (service.fields != null && !service.fields.isEmpty()) {
                                    for (ProvidersListResponse.Field field : service.fields) {
                                        // A field with option items is a select. Otherwise
                                        // keyboard_type 1 gives digits and 0 gives text. Any other
                                        // keyboard type drops the whole provider through continue
                                        // l1, so it is not added to the catalog and does not make
                                        // its group non-empty.
                                        FieldType fieldType = null;
                                        if (field.field_params != null && field.field_params.items != null)
                                            fieldType = FieldType.select;
                                        else {
                                            if (field.keyboard_type == 1)
                                                fieldType = FieldType.digits;
                                            else if (field.keyboard_type == 0)
                                                fieldType = FieldType.text;
                                            else {
                                                Main.logger.warn("Unknown field keyboard type: {}. Provider ignored", field.keyboard_type);
                                                continue l1;
                                            }
                                        }

                                        addLocalizedServerString(field.description, terminalLocalization,
                                            "field.title." + field.id + ".description");
                                        addLocalizedServerString(field.field_name, terminalLocalization,
                                            "field.title." + field.id);
                                        // The literal example "undefined" is treated like a
                                        // missing example.
                                        if (field.example != null && !field.example.isEmpty() && !field.example.equals("undefined"))
                                            addLocalizedServerString(field.example, terminalLocalization,
                                                "field.example." + field.id);

                                        List<XmlFieldValidator> validators = null;
                                        // Validators without a wrapped validator or without a
                                        // regex are skipped. The error message text itself forms
                                        // the key, as provider.message. followed by the message.
                                        if (field.validators != null && !field.validators.isEmpty()) {
                                            validators = new ArrayList<>();
                                            for (ProvidersListResponse.ValidatorWrapper validatorWrapper : field.validators) {
                                                if (validatorWrapper.validator == null)
                                                    continue;
                                                ProvidersListResponse.Validator validator = validatorWrapper.validator;
                                                if (validator.reg == null)
                                                    continue;
                                                validators.add(new XmlFieldValidator(validator.reg, validator.error_msg, null));
                                                addLocalizedServerString(validator.error_msg, terminalLocalization,
                                                    "provider.message." + validator.error_msg);
                                            }
                                        }

                                        List<XmlFieldValueOption> options = null;
                                        if (fieldType == FieldType.select) {
                                            options = new ArrayList<>();
                                            for (ProvidersListResponse.FieldParams.Item item : field.field_params.items) {
                                                // Option keys combine the service id, field name and
                                                // option ident: service 7, field acc and ident x
                                                // give 7.acc.x, localized under
                                                // field.option.7.acc.x.
                                                String sId = service.id + "." + field.field_name + "." + item.ident;
                                                options.add(new XmlFieldValueOption(item.id, sId));
                                                addLocalizedServerString(item.ident, terminalLocalization, "field.option." + sId);
                                            }
                                        }

                                        XmlProviderField provField = new XmlProviderField(field.field_name,
                                            Integer.toString(field.id), service.id + "." + field.field_name, fieldType, null,
                                            validators, null, options);
                                        provider.getFields().add(provField);
                                    }
                                    // Reached only when every field was accepted; a provider with
                                    // no fields is skipped with a warning instead.
                                    nonEmptyGroup = true;
                                    catalog.getProviders().add(provider);
                                    // Only providers that entered the catalog get an icon queued
                                    // for download.
                                    if (service.big_icon != null && !service.big_icon.isEmpty())
                                        providerImages.put(service.id, service.big_icon);
                                } else
                                    Main.logger.warn("Provider {} has no fields - skipping", service.name);
                            } catch (IllegalArgumentException e) {
                                // Rethrown with the provider name and caught by the general
                                // handler below, which discards the whole update.
                                throw new IllegalArgumentException("Error parsing provider " + service.name + ": " +
                                    e.getMessage());
                            }
                        }
                    }
                    // A group enters the catalog only if at least one of its providers did.
                    if (nonEmptyGroup)
                        catalog.getGroups().add(xmlGroup);
                }
            }

            JAXBContext ctx = JAXBContext.newInstance(XmlProvidersCatalog.class);
            Marshaller m = ctx.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(catalog, newProvidersFile);

            ctx = JAXBContext.newInstance(XmlLocalization.class);
            m = ctx.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            for (Map.Entry<String, Map<String, String>> e : terminalLocalization.entrySet()) {
                XmlLocalization xmlLocalization = new XmlLocalization();
                xmlLocalization.setLanguage(e.getKey());
                List<XmlLocalizedString> list = new ArrayList<>();
                for (Map.Entry<String, String> s : e.getValue().entrySet())
                    list.add(new XmlLocalizedString(s.getKey(), s.getValue()));
                xmlLocalization.setStrings(list);

                // Written as .xml.new so the current providers_<lang>.xml stays in use until
                // commit. A language with no collected strings still gets a file with an empty
                // list.
                File lFile = new File(new File(Main.contentPath, "localization"), "providers_" + e.getKey() + ".xml.new");
                m.marshal(xmlLocalization, lFile);
                createdFiles.add(lFile);
            }

            // Icons go straight to contentPath/providers/<id>.png and overwrite existing ones.
            // They are not staged or added to createdFiles, so cleanup and rollback leave them in
            // place.
            File imageDir = new File(Main.contentPath, ContentType.providers.contentTypeId);
            if (!imageDir.exists())
                //noinspection ResultOfMethodCallIgnored
                imageDir.mkdirs();
            // A failed download or resize only logs a warning, and the update continues with the
            // next icon.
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
            // Every failure path deletes the staged files and returns null, so startModule falls
            // back to the existing providers.xml.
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

    /**
     * Shrinks a downloaded icon in place so it fits the bounding box, and writes it back as PNG. A
     * file ImageIO cannot decode raises an IOException, which the caller logs.
     */
    private void resizeProviderLog(File imageFile) throws IOException {
        BufferedImage source = ImageIO.read(imageFile);
        if (source == null)
            throw new IOException("Not a readable image: " + imageFile);
        // Images larger than 72 in width or height are scaled. The smaller ratio wins and keeps
        // the aspect. For example, 144x96 gives ratios 0.5 and 0.75, so the result is 72x48. An
        // image of 100x50 becomes 72x36.
        if (source.getWidth() > PROVIDER_ICON_WIDTH || source.getHeight() > PROVIDER_ICON_HEIGHT) {
            double ratiox = (double) PROVIDER_ICON_WIDTH / source.getWidth();
            double ratioy = (double) PROVIDER_ICON_HEIGHT / source.getHeight();
            double ratio = 1.0;
            if (ratiox > 1.0 && ratioy < 1.0)
                ratio = ratioy;
            else if (ratiox < 1.0 && ratioy > 1.0)
                ratio = ratiox;
            else
                ratio = Math.min(ratiox, ratioy);
            // Sizes are truncated: 100x70 gives ratios 0.72 and about 1.03, so 0.72 is used and
            // the result is 72x50 from 72x50.4.
            int destWidth = (int) (source.getWidth() * ratio);
            int destHeight = (int) (source.getHeight() * ratio);

            int type = source.getType();
            // The BufferedImage constructor rejects TYPE_CUSTOM, so such sources get a standard
            // byte layout chosen by whether they have alpha.
            if (type == BufferedImage.TYPE_CUSTOM)
                type = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR :
                    BufferedImage.TYPE_3BYTE_BGR;

            BufferedImage newBuffer = new BufferedImage(destWidth, destHeight, type);
            Graphics2D g2 = (Graphics2D) newBuffer.getGraphics();

            try {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2.drawImage(source, 0, 0, destWidth, destHeight, 0, 0, source.getWidth(), source.getHeight(), null);
                // Overwrites the source file with the scaled copy; the graphics context is
                // disposed even if writing fails.
                ImageIO.write(newBuffer, "png", imageFile);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Deletes each file, ignoring failures and files that do not exist.
     */
    private void deleteContentFiles(List<File> files) {
        for (File f : files)
            //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    /**
     * Renames each file to <name>.old after removing any stale .old copy, and returns the .old
     * names. An entry is returned even when its rename did not happen.
     */
    private List<File> backupContentFiles(List<File> files) {
        List<File> result = new ArrayList<>();
        for (File f : files) {
            File newFile = new File(f.getParent(), f.getName() + ".old");
            if (newFile.exists())
                //noinspection ResultOfMethodCallIgnored
                newFile.delete();
            //noinspection ResultOfMethodCallIgnored
            f.renameTo(newFile);
            result.add(newFile);
        }
        return result;
    }


    @Override
    public void stopModule() {
    }

    public XmlMainScreen getMainScreen() {
        return mainScreen;
    }

    public XmlProvidersCatalog getProvidersCatalog() {
        return providers;
    }

    public BufferedImage getNoImage() {
        return noImage;
    }

    /**
     * True only when a catalog is loaded and holds at least one provider.
     */
    public boolean hasAnyProviders() {
        if (providers == null)
            return false;

        return providers.getProviders() != null && !providers.getProviders().isEmpty();
    }

    /**
     * The list itself is returned, so callers share it with this module.
     */
    public List<InfoScreen.ContentPage> getAboutContents() {
        return aboutContents;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<GetSliderOffersRequest.SliderType, List<SliderScreen.SliderItem>> getSliders() {
        return sliders;
    }

    /**
     * Rebuilds the main screen from shop items only.
     */
    public void refreshMainScreenForView() {
        // Unlike loadMainScreen, it writes no localization files and adds no payment, category,
        // cashier or coffee tiles. Items are listed with false as the second argument, and errors
        // are logged rather than thrown.
        try {
            XmlMainScreen screen = new XmlMainScreen();
            screen.setItems(new ArrayList<>());

            // This lookup through Main.findService shadows the injected shopManager field within
            // the method.
            ShopManager shopManager = Main.findService(ShopManager.class);
            File mainScreenFile = new File(Main.contentPath, "main-screen.xml");

            for (DtoShopItem item : shopManager.getCategoryItems(null, false, 0, -1, ShopManager.Sorting.offerName, null)) {
                XmlMainScreenShopItemRef itemRef = new XmlMainScreenShopItemRef();
                itemRef.setCaption(item.getName());
                itemRef.setOfferId(item.getOfferId());
                itemRef.setPrice(item.getPrice());
                itemRef.setCurrency(item.getCurrency());
                screen.getItems().add(itemRef);
            }

            try {
                JAXBContext jc = JAXBContext.newInstance(XmlMainScreen.class);
                Marshaller m = jc.createMarshaller();
                m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                m.marshal(screen, mainScreenFile);
            } catch (JAXBException e) {
                throw new ConfigurationException("Error generating main screen file " + mainScreenFile, e);
            }

            try {
                JAXBContext jc = JAXBContext.newInstance(XmlMainScreen.class);
                Unmarshaller u = jc.createUnmarshaller();
                mainScreen = (XmlMainScreen) u.unmarshal(mainScreenFile);
            } catch (JAXBException e) {
                throw new ConfigurationException("Error reading main screen file " + mainScreenFile, e);
            }
        }
        catch (ConfigurationException ex) {
            Main.logger.error("Error refreshing main screen", ex);
        }
    }
}
