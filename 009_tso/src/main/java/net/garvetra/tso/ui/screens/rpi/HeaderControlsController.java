/*
 * Drives the header bar of the shop screens: the search box with its on-screen keyboard and live
 * result popup, the language flag and picker, the cashier-only menu and lock buttons, and the cart
 * toggle. Typed characters arrive through the keyboard callbacks, which edit the search text and
 * reschedule a delayed search. When the delay ends, updateSearch runs on the Swing event thread,
 * collects matching shop items and their categories, and hands them to the nested result model
 * that fills the popup. modelDataChanged, registered on the language model, sets the flag from the
 * current locale.
 */
package net.garvetra.tso.ui.screens.rpi;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.SearchedItem;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.KeyboardHelper;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.dialogs.CashierMenuDialog;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;
import net.garvetra.tso.utils.ShopInfoHelper;

public class HeaderControlsController
        extends TsoPanel
        implements KeyboardListener, EscapeKeyListener, TabKeyListener, MouseInterceptor, ModelDataListener
{
    private static final long serialVersionUID = 1L;

    /**
     * The two popup ids are also used by the nested result model's click handlers to close the
     * popups.
     */
    private static final String HEADER_BTN_LOGO = "header.btn_logo";
    private static final String POPUP_HEADER_SEARCH_RESULT = "popup.header.searchResult";
    private static final String POPUP_INCOME_SEARCH_KEYBOARD = "popup.income.search_keyboard";


    @UiPanelComponent(id="header.sanwich_menu")
    private TsoPanel panelSandwich;

    @UiPanelComponent(id="header.lock")
    private TsoPanel panelLock;

    @UiPanelComponent(id="panel.empty")
    TsoPanel panelEmpty;

    @UiPanelComponent(id="panel.logo")
    private TsoPanel panelLogo;

    @UiPanelComponent(id= HEADER_BTN_LOGO)
    private UiLabel labelLogo;

    @UiPanelComponent(id="header.input.search")
    private UiTextField labelSearch;

    @UiPanelComponent(id="panel.search")
    private TsoPanel panelSearch;

    @UiPanelComponent(id="header.btn_search")
    private UiButton btnSearch;

    @UiPanelComponent(id="label.close")
    private UiLabel labelClose;

    @UiPanelComponent(id="header.btn_language")
    private UiLabel btnLanguage;

    @UiPanelComponent(id="header.cart")
    private TsoPanel panelCart;

    @UiAutowire
    private ScreenNavigator navigator;

    @UiAutowire
    private PosConfiguration config;

    @UiAutowire
    private SearchManager searchManager;

    @UiAutowire
    protected ShopManager shopManager;

    @UiModel
    private LanguageChoiceModel languageModel;

    /**
     * Static, so one value is shared by every instance; set when the search field opens and
     * cleared when it closes.
     */
    public static boolean isSearching = false;

    @UiModel
    private SearchResultModel searchModel;

    /**
     * The annotated fields are read right after super returns, so the superclass must have filled
     * them in by then.
     */
    public HeaderControlsController(XmlPanel refPanel) {
        super(refPanel);

        UiLabel btnLogo = (UiLabel)getById(HEADER_BTN_LOGO);
        // logoImage comes from the static initializer; if loading failed it stays null and the
        // template's logo is kept.
        if(logoImage != null) {
            btnLogo.setImageIcon(logoImage);
        }

        labelSearch.setText("");

        KeyboardHelper helper = new KeyboardHelper(this, navigator.getPopup(POPUP_INCOME_SEARCH_KEYBOARD), config.getMainLanguage(), true);

        // Opening search swaps the logo and search button for the search panel and close label;
        // updateInputs needs the panel already visible or it shows no keyboard.
        btnSearch.addActionListener(e -> {
            btnSearch.setVisible(false);
            panelLogo.setVisible(false);

            panelSearch.setVisible(true);
            labelClose.setVisible(true);

            updateInputs();
            isSearching = true;
        });

        // Closing reverses the swap but leaves the popups as they are; a delayed search that fires
        // later finds the panel hidden and does nothing.
        labelClose.addActionListener(e -> {
            btnSearch.setVisible(true);
            panelLogo.setVisible(true);

            panelSearch.setVisible(false);
            labelClose.setVisible(false);

            isSearching = false;
        });

        // Tapping the field opens the keyboard only if it is not already on screen.
        labelSearch.addActionListener(e -> {
            if(!navigator.getPopup(POPUP_INCOME_SEARCH_KEYBOARD).isShowing())
                navigator.showPopup(POPUP_INCOME_SEARCH_KEYBOARD);
        });

        String lng = config.getMainLanguage();
        // The icon name follows the main language, e.g. "EN" loads "icon_flag_en".
        btnLanguage.setImageIcon(UiResources.getInstance().loadImage("icon_flag_" + lng.toLowerCase()));
        btnLanguage.repaint();
        // With a single locale the flag is only an icon and opens no picker.
        if(config.getLocales().size() > 1) {
            btnLanguage.addActionListener(e -> navigator.showPopup("popup.languages"));
        }

        // Menu and lock work only in cashier run mode; in any other mode both panels are hidden.
        if(config.getRunMode() == XmlRunMode.cashier) {
            UiUtils.setActionForControls(panelSandwich, e -> {
                new CashierMenuDialog().showModal();
            }, "");
            UiUtils.setActionForControls(panelLock, e -> {
                navigator.navigateTo(TsoScreen.appLock, new NullContext());
            }, "");
        }
        else {
            panelSandwich.setVisible(false);
            panelLock.setVisible(false);
        }

        UiUtils.setActionForControls(panelCart, e -> {
            MainFrame.getInstance().toggleCartButton();
        }, "");

        // After this, each data change fired by the language model resets the flag through
        // modelDataChanged.
        languageModel.addModelDataListener(this);
    }

    /**
     * Shows the search keyboard only while the search panel is visible.
     */
    private void updateInputs() {
        if(!panelSearch.isVisible()) return;

        navigator.showPopup(POPUP_INCOME_SEARCH_KEYBOARD);

        labelSearch.repaint();
    }

    /**
     * Debounce state for searchTask: timer is the pending search, or one that has already run.
     */
    long currentTime = 0;
    Timer timer;
    static BufferedImage logoImage = null;
    // Loads the shop logo and warms up the category cache once per class load
    static {
        // Runs once, before any instance exists, so Main.findService must already return a
        // ShopManager; the logo is written to shoplogo.png in the working directory and read back,
        // and an IOException is printed and leaves logoImage null.
        ShopManager shopManager = Main.findService(ShopManager.class);

        if(ShopInfoHelper.getShopLogo() != null) {
            File logoImg = new File("shoplogo.png");
            try {
                shopManager.loadPicture(logoImg, ShopInfoHelper.getShopLogo(), true);
                logoImage = ImageIO.read(logoImg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        DtoShopCategory rootCategory = shopManager.getCategory("root;");
        shopManager.getAllCategoryItems(rootCategory);
        shopManager.getTopLevelCategories();
    }

    @Override
    public void onBackspace() {
        // An empty field ignores backspace and schedules no search; otherwise the last character
        // is dropped, e.g. "shoe" becomes "sho", and the search is rescheduled.
        if(!labelSearch.getText().isEmpty()) {
            labelSearch.setText(labelSearch.getText().substring(0, labelSearch.getText().length()-1));
            labelSearch.repaint();

            searchTask();
        }
    }

    @Override
    public void onCharacterTyped(char ch) {
        // Each typed character appends to the field and restarts the delay, so only the final text
        // is searched.
        labelSearch.setText(labelSearch.getText() + ch);
        labelSearch.repaint();

        searchTask();
    }


    // Restarts a 1.5 s timer so the search runs only after typing pauses
    private void searchTask() {
        currentTime = System.currentTimeMillis();

        if(System.currentTimeMillis() - currentTime < 1500) {
            // Each keystroke makes a new Timer with its own thread and cancels the previous one,
            // dropping its pending search; e.g. keys "a" and "b" typed 0.4 s apart search only
            // "ab", 1.5 s after the "b".
            if(timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            final Timer scheduled = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs once, so its timer thread is ended here.
                    scheduled.cancel();
                    // The search reads and updates Swing components, so it moves from the timer
                    // thread to the event dispatch thread.
                    SwingUtilities.invokeLater(() -> {
                        updateSearch();
                    });

                }
            }, 1500);

        }
    }

    private void updateSearch() {
        // Search may have been closed during the delay, so a hidden panel stops here; empty text
        // only closes the result popup.
        if(!panelSearch.isVisible()) return;

        if(labelSearch.getText().isEmpty()) {
            navigator.hidePopup(POPUP_HEADER_SEARCH_RESULT);
            return;
        }

        // Asks for shop hits on the current text, sorted by relevance.
        List<SearchManager.SearchHit> hits = searchManager.search(labelSearch.getText(), SearchManager.HitType.shop, null, ShopManager.Sorting.relevance, null);
        List<SearchedItem> items = new ArrayList<>();

        // Hits without details are skipped, and the loop stops once the list holds more than 50
        // items, so at most 51 reach the model, which shows 50.
        for (SearchManager.SearchHit h : hits) {
            DtoShopItemDetails i = shopManager.getItemDetails(h.getId());
            if(i != null)
                items.add(i);

            if(items.size() > 50) break;
        }

        // Below 50 items, and with the basket scenario off, the distinct categories of the found
        // items are appended after them, skipping unknown or unnamed ones, with the same stop
        // above 50; e.g. 3 items from two categories give 5 rows. Each collected item is cast to
        // DtoShopItem to read its category.
        if(items.size()<50 && !config.isBasketScenario()) {
            Set<String> categories = new HashSet<>();
            for (SearchedItem item : items) {
                categories.add(((DtoShopItem) item).getCategory());
            }
            for (String catId : categories) {
                DtoShopCategory i = shopManager.getCategory(catId);

                if (i != null && !i.getName().isEmpty())
                    items.add(i);

                if (items.size() > 50) break;
            }
        }

        // The old popup is closed first and reopened only when there are results, so a search with
        // no matches leaves no old rows on screen; setResults comes before showPopup so the rows
        // are built from the new list.
        navigator.hidePopup(POPUP_HEADER_SEARCH_RESULT);


        if(!items.isEmpty()) {
            searchModel.setResults(items);

            navigator.showPopup(POPUP_HEADER_SEARCH_RESULT);
        }
    }

    @Override
    public void onEscapePressed() {
        // Escape closes both search popups and clears focus.
        navigator.hidePopup(POPUP_HEADER_SEARCH_RESULT);
        navigator.hidePopup(POPUP_INCOME_SEARCH_KEYBOARD);
        changeFocus(null);
        onTabPressed(false);
    }

    /**
     * Fills the header result popup with a mix of shop items and categories, and draws each row
     * according to its runtime type.
     */
    @UiModel(value = "header.searchResult")
    public static class SearchResultModel
            extends DefaultUiModel
            implements ComponentsCloningModel
    {

        private static final String ITEM_PRICE = "item.price";
        private static final String ITEM_NAME = "item.name";
        private static final String ITEM_CATEGORY = "item.category";
        private static final String ITEM_PHOTO = "item.photo";

        private List<SearchedItem> searchResult = new ArrayList<>();

        @UiAutowire
        private ShopManager shopManager;

        @UiAutowire
        private ScreenNavigator navigator;

        @UiAutowire
        private PosConfiguration config;

        NumberFormat fmt = NumberFormat.getCurrencyInstance();

        /**
         * Caps the row count at 50, e.g. 51 results show 50 rows.
         */
        int maxViewCount;

        public SearchResultModel() {
            fmt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
        }

        public void setResults(List<SearchedItem> items) {
            searchResult = items;
            maxViewCount = Math.min(50, searchResult.size());
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        @Override
        public int getCloneCount() {
            return maxViewCount;
        }

        @Override
        public void prepareComponent(int index, UiComponent component) {
            TsoPanel panelItem = (TsoPanel)component;
            panelItem.getScheme().setTabGroup("result_"+index);
            SearchedItem searchedItem = searchResult.get(index);

            // A result that is neither a shop item nor a category leaves its row as it was cloned.
            if(searchedItem instanceof DtoShopItem) {
                updateShopInfo(searchedItem, panelItem);
            }

            if(searchedItem instanceof DtoShopCategory) {
                updateCatalogInfo(searchedItem, panelItem);
            }
        }

        @Override
        public void updateComponentState(int index, UiComponent component) {

        }

        private void updateShopInfo(SearchedItem searchedItem, TsoPanel panelItem) {
            DtoShopItem item = (DtoShopItem)searchedItem;

            UiLabel labelPicture = (UiLabel)panelItem.getById(ITEM_PHOTO);
            UiLabel labelCategory = (UiLabel)panelItem.getById(ITEM_CATEGORY);
            UiLabel labelName = (UiLabel)panelItem.getById(ITEM_NAME);
            UiLabel labelPrice = (UiLabel)panelItem.getById(ITEM_PRICE);

            DtoShopCategory cat = shopManager.getCategory(item.getCategory());

            // The category label is set and shown only when the item's category is known;
            // otherwise it keeps its template state.
            if(cat != null) {
                String categoryName = cat.getName();
                labelCategory.setText(categoryName);
                labelCategory.setVisible(true);
            }

            // The picture is looked up by offer id, and the same offer id becomes the row command
            // that processShopItem reads.
            labelPicture.setImageIcon(shopManager.getItemPicture(item.getOfferId()));
            labelPicture.setBorder(null);
            labelPicture.repaint();
            labelName.setText(item.getName());
            labelPrice.setFontScheme("search.item.price");
            labelPrice.setText(fmt.format(item.getPrice()));

            UiUtils.setActionForControls(panelItem, processShopItem, item.getOfferId());
        }

        private void updateCatalogInfo(SearchedItem searchedItem, TsoPanel panelItem) {
            DtoShopCategory item = (DtoShopCategory)searchedItem;

            UiLabel labelPicture = (UiLabel)panelItem.getById(ITEM_PHOTO);
            UiLabel labelCategory = (UiLabel)panelItem.getById(ITEM_CATEGORY);
            UiLabel labelName = (UiLabel)panelItem.getById(ITEM_NAME);
            UiLabel labelPrice = (UiLabel)panelItem.getById(ITEM_PRICE);


            labelCategory.setVisible(false);

            labelName.setText(item.getName());
            // Category rows reuse the price label to show a localized caption in another font
            // scheme.
            labelPrice.setFontScheme("search.item.category");
            labelPrice.setText(TextResources.getString("captions.category"));

            labelPicture.setMaximumSize(new Dimension(70, 70));
            labelPicture.setMinimumSize(new Dimension(70, 70));
            // A name of two or more characters puts its first two letters on the 70x70 picture,
            // e.g. "Shoes" gives "Sh"; shorter names leave the picture without text.
            if(item.getName().length() > 1)
                labelPicture.setText(item.getName().substring(0, 2));

            labelPicture.setBorder(CustomBordersFactory.createNextColorPanelBackground());
            labelPicture.repaint();

            // The category id becomes the command that processCategoryItem reads back.
            UiUtils.setActionForControls(panelItem, processCategoryItem, item.getId());
        }


        /**
         * Both popups close before the item is looked up again by its offer id and passed to
         * ShopItemSkusManager.
         */
        ActionListener processShopItem = e -> {
            navigator.hidePopup(POPUP_INCOME_SEARCH_KEYBOARD);
            navigator.hidePopup(POPUP_HEADER_SEARCH_RESULT);

            DtoShopItemDetails dsid = shopManager.getItemDetails(e.getActionCommand());
            ShopItemSkusManager.processDtoShopItem(dsid, false);
        };

        /**
         * Opens the category screen for the id carried in the command.
         */
        ActionListener processCategoryItem = e -> {
            navigator.hidePopup(POPUP_INCOME_SEARCH_KEYBOARD);
            navigator.hidePopup(POPUP_HEADER_SEARCH_RESULT);

            navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(shopManager.getCategory(e.getActionCommand())));
        };

    }

    /**
     * Builds one row per configured locale for the language popup; clicking a row switches the
     * application locale.
     */
    @UiModel(value = "model.languages")
    public static class LanguageChoiceModel
            extends DefaultUiModel
            implements ComponentsCloningModel
    {

        @UiAutowire
        private PosConfiguration config;

        @UiAutowire
        private ScreenNavigator navi;

        public LanguageChoiceModel() {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        @Override
        public int getCloneCount() {
            return config.getLocales().size();
        }

        @Override
        public void prepareComponent(int index, UiComponent component) {
            TsoPanel panel = (TsoPanel)component;
            UiLabel name = (UiLabel)panel.getById("label.lng");
            String lng = ((XmlLocale)config.getLocales().get(index)).getLanguage().toUpperCase();
            BufferedImage lngIcon = null;

            // Only the listed language codes get a flag; any other code gets a null icon.
            switch (lng) {
                case "RU":
                case "EN":
                case "ZH":
                case "MD":
                case "LV":
                case "TR":
                        lngIcon = UiResources.getInstance().loadImage("icon_flag_" + lng.toLowerCase());
                        break;
                default:
                    break;
            }
            name.setImageIcon(lngIcon);

            name.repaint();
            // The row index is stored as the command and parsed back on click, e.g. "2" selects
            // locales.get(2).
            name.setActionCommand(""+index);
            name.addActionListener(e -> {
               XmlLocale xmlLocale = (XmlLocale)config.getLocales().get(Integer.valueOf(e.getActionCommand()));
               // The global locale is set first, then text resources follow it, then every screen
               // is refreshed, and only then does the popup close.
               GlobalData.setCurrentLocale(new Locale(xmlLocale.getLanguage(), xmlLocale.getCountry()));
                TextResources.setLocale(GlobalData.currentLocale);

               MainFrame.getInstance().changeLocaleForAll();
               navi.hidePopup("popup.languages");
            });
        }

        @Override
        public void updateComponentState(int index, UiComponent component) {

        }
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // Reads the global current locale, not the event, e.g. language "ru" loads "icon_flag_ru".
        String lng = GlobalData.currentLocale.getLanguage().toLowerCase();
        btnLanguage.setImageIcon(UiResources.getInstance().loadImage("icon_flag_" + lng.toLowerCase()));
        btnLanguage.repaint();
    }
}
