/*
 * Builds the header bar: the menu, lock, cash box, logo and catalog search controls. The
 * constructor wires actions by run mode. Kiosk mode hides the lock and money box and opens the
 * buyer menu, and other modes open the cashier menu, lock the app, open the cash box and make the
 * logo go home. For search, a click selects the field and shows an on-screen keyboard popup. Its
 * key callbacks arrive in onCharacterTyped, onBackspace and onEscapePressed, which edit the text
 * and call updateSearch. That method fills SearchResultModel and shows the results popup. The
 * static initializer fetches the shop logo file before the first header is built.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.SearchedItem;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.BuyerMenuDialog;
import net.garvetra.tso.ui.screens.dialogs.CashierMenuDialog;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.utils.ShopInfoHelper;

public class HeaderControlsController extends TsoPanel implements KeyboardListener, EscapeKeyListener, TabKeyListener {
    private static final long serialVersionUID = 1L;

    /**
     * Component ids resolved with getById against the panel layout.
     */
    private static final String HEADER_SANWICH_MENU = "header.sanwich_menu";
    private static final String LEFT_SIDE_FRAME = "leftSideFrame";
    private static final String BASKET = "basket";
    private static final String HEADER_WISH_LIST = "header.wish_list";
    /**
     * Popup ids shared with SearchResultModel, which hides the same popups before navigating.
     */
    private static final String POPUP_HEADER_SEARCH_RESULT = "popup.header.searchResult";
    private static final String POPUP_INCOME_SEARCH_KEYBOARD = "popup.income.search_keyboard";
    private static final String HEADER_SEARCH = "header.search";
    private static final String HEADER_BTN_SEARCH = "header.btn_search";
    private static final String HEADER_BTN_LOGO = "header.btn_logo";
    private static final String HEADER_BTN_MONEY = "header.btn_money";
    private static final String HEADER_BTN_LOCK = "header.btn_lock";
    private static final String HEADER_BTN_SANWICH_MENU = "header.btn_sanwich_menu";
    private static final String HEADER_MONEY_BOX = "header.money_box";
    private static final String HEADER_LOCK = "header.lock";

    @UiAutowire
    private ScreenNavigator navigator;
    @UiAutowire
    private PosConfiguration config;
    @UiAutowire
    private PrintManager printManager;
    @UiAutowire
    private SearchManager searchManager;
    @UiAutowire
    protected ShopManager shopManager;

    @UiPanelComponent(id = "header.input.search")
    private UiTextField labelSearch;

    @UiModel("header.searchResult")
    private SearchResultModel searchModel;

    /**
     * Static, so it is shared by every header instance: it becomes true when the search keyboard
     * is shown or the field is activated, and false when that keyboard hides or Escape is pressed.
     */
    public static boolean isSearchFocused = false;

    public HeaderControlsController(XmlPanel refPanel) {
        super(refPanel);

        UiLabel btnLogo = (UiLabel) getById(HEADER_BTN_LOGO);

        // config and navigator are used here, right after super(refPanel), so they must already be
        // set by then, or the constructor fails.
        if (config.getRunMode() == XmlRunMode.kiosk) {
            getById(HEADER_LOCK).setVisible(false);
            getById(HEADER_MONEY_BOX).setVisible(false);
            ((UiLabel) getById(HEADER_BTN_SANWICH_MENU)).addActionListener(e -> BuyerMenuDialog.getInstance().showModal());
            ((TsoPanel) getById(HEADER_SANWICH_MENU)).addClickListener(e -> BuyerMenuDialog.getInstance().showModal());
        } else {
            ((UiLabel) getById(HEADER_BTN_SANWICH_MENU)).addActionListener(e -> CashierMenuDialog.getInstance().showModal());
            ((TsoPanel) getById(HEADER_SANWICH_MENU)).addClickListener(e -> CashierMenuDialog.getInstance().showModal());

            // The panel and the button share one listener, so both lock the app the same way.
            ActionListener lockAction = e -> {
                navigator.navigateHome();
                navigator.navigateTo(TsoScreen.appLock, new NullContext());
            };
            ((TsoPanel) getById(HEADER_LOCK)).addClickListener(lockAction);
            ((UiButton) getById(HEADER_BTN_LOCK)).addActionListener(lockAction);

            ((TsoPanel) getById(HEADER_MONEY_BOX)).addClickListener(e -> printManager.openCashBox());
            ((UiButton) getById(HEADER_BTN_MONEY)).addActionListener(e -> printManager.openCashBox());

            btnLogo.addActionListener(e -> navigator.navigateHome());
        }

        // A missing logo file leaves the label as it is, and a read error is only printed; the
        // lock is on the static File object shared by all instances.
        if (logoImg.exists()) {
            try {
                synchronized (logoImg) {
                    btnLogo.setImageIcon(ImageIO.read(logoImg));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // isSearchActive always returns true, so the search wiring always runs.
        if (isSearchActive()) {
            labelSearch.addActionListener(e -> updateInputs(labelSearch));
            ((UiButton) getById(HEADER_BTN_SEARCH)).addActionListener(e -> updateInputs(labelSearch));
            ((TsoPanel) getById(HEADER_SEARCH)).addClickListener(e -> updateInputs(labelSearch));
            // The helper gets this controller, which implements the keyboard callbacks below, and
            // the search keyboard popup; the instance is not kept in a field.
            new KeyboardHelper(this, navigator.getPopup(POPUP_INCOME_SEARCH_KEYBOARD), config.getMainLanguage(), true);
            // Hiding the keyboard by any route clears the focus flag and puts the placeholder
            // caption back.
            MainFrame.getInstance().getPopup(POPUP_INCOME_SEARCH_KEYBOARD).addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    isSearchFocused = true;
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                    isSearchFocused = false;
                    labelSearch.setText(TextResources.getString("captions.search.catalog"));
                    labelSearch.revalidate();
                    labelSearch.repaint();
                }
            });
        }

        // The same left-side frame border is applied to each of the five header blocks.
        getById(HEADER_SEARCH).setBorder(CustomBordersFactory.createBorder(LEFT_SIDE_FRAME));
        getById(HEADER_WISH_LIST).setBorder(CustomBordersFactory.createBorder(LEFT_SIDE_FRAME));
        getById(HEADER_MONEY_BOX).setBorder(CustomBordersFactory.createBorder(LEFT_SIDE_FRAME));
        getById(HEADER_LOCK).setBorder(CustomBordersFactory.createBorder(LEFT_SIDE_FRAME));
        getById(BASKET).setBorder(CustomBordersFactory.createBorder(LEFT_SIDE_FRAME));
    }

    /**
     * Selects the search field only when it is the active input and enabled, and clears the
     * placeholder (compared case-insensitively) so typing starts from an empty field.
     */
    private void updateInputs(UiLabel active) {
        System.out.println("updateInputs " + active);
        // Shows the search keyboard only for the search field; other inputs just lose the
        // selection.
        labelSearch.setSelected(active == labelSearch && labelSearch.isEnabled());
        if (active == labelSearch
                && labelSearch.getText().equalsIgnoreCase(TextResources.getString("captions.search.catalog"))) {
            labelSearch.setText("");
        }
        labelSearch.repaint();

        if (active == labelSearch) {
            isSearchFocused = true;
            MainFrame.getInstance().showPopup(POPUP_INCOME_SEARCH_KEYBOARD);
        }
    }

    /**
     * Fixed at true; nothing in the constructor can switch search off.
     */
    private boolean isSearchActive() {
        return true;
    }

    /**
     * Relative path, so the logo file lives in the process working directory and is shared by
     * every header.
     */
    static File logoImg;

    static {
        logoImg = new File("shoplogo.png");
        // The shop logo is fetched only when ShopInfoHelper reports one; otherwise the constructor
        // uses whatever shoplogo.png already exists.
        ShopManager shopManager = Main.findService(ShopManager.class);
        if (ShopInfoHelper.getShopLogo() != null) {
            logoImg = new File("shoplogo.png");
            try {
                shopManager.loadPicture(logoImg, ShopInfoHelper.getShopLogo(), false);
            } catch (IOException e) {
                // A failed download is only printed, and the constructor still checks whether the
                // file exists.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackspace() {
        // Keys count only while the field is selected; an empty field ignores backspace, and text
        // such as "abc" becomes "ab" and is searched again.
        if (labelSearch.isSelected()) {
            if (!labelSearch.getText().isEmpty()) {
                labelSearch.setText(labelSearch.getText().substring(0, labelSearch.getText().length() - 1));
                labelSearch.repaint();
                updateSearch();
            }
        }
    }

    /**
     * Enter does nothing; results are opened by clicking them.
     */
    @Override
    public void onEnterPressed() {

    }

    /**
     * Undoes the search state in full: flag, caption, both popups and focus.
     */
    @Override
    public void onEscapePressed() {
        isSearchFocused = false;
        labelSearch.setText(TextResources.getString("captions.search.catalog"));
        labelSearch.revalidate();
        labelSearch.repaint();
        MainFrame.getInstance().hidePopup(POPUP_HEADER_SEARCH_RESULT);
        MainFrame.getInstance().hidePopup(POPUP_INCOME_SEARCH_KEYBOARD);
        changeFocus(null);
        onTabPressed(false);
    }

    @Override
    public void onCharacterTyped(char ch) {
        // Each typed character is appended and triggers a new search, so results follow every
        // keystroke.
        if (labelSearch.isSelected()) {
            labelSearch.setText(labelSearch.getText() + ch);
            labelSearch.repaint();
            updateSearch();
        }
    }

    private void updateSearch() {
        // An empty field or the placeholder caption means there is no query, so only the results
        // popup is hidden.
        if (labelSearch.getText().isEmpty() ||
                labelSearch.getText().equals(TextResources.getString("captions.search.catalog"))) {
            MainFrame.getInstance().hidePopup(POPUP_HEADER_SEARCH_RESULT);
        } else {
            // Shop hits come sorted by relevance, and ids whose details cannot be loaded are
            // skipped.
            List<SearchManager.SearchHit> hits = searchManager.search(labelSearch.getText(), SearchManager.HitType.shop, null, ShopManager.Sorting.relevance, null);
            List<SearchedItem> items = new ArrayList<>();
            for (SearchManager.SearchHit h : hits) {
                DtoShopItemDetails i = shopManager.getItemDetails(h.getId());
                if (i != null) {
                    items.add(i);
                }
                // The check comes after adding, so the list stops at 101 entries; for example, 150
                // resolvable hits give 101 items.
                if (items.size() > 100) {
                    break;
                }
            }

            // with room left, also offer the categories of the found items
            if (items.size() < 100) {
                // The set removes duplicate category ids, so each category appears once, in no
                // fixed order.
                Set<String> categories = new HashSet<>();
                for (SearchedItem item : items) {
                    // At this point the list holds only entries added from getItemDetails, which
                    // this cast relies on.
                    categories.add(((DtoShopItem) item).getCategory());
                }

                for (String catId : categories) {
                    DtoShopCategory i = shopManager.getCategory(catId);
                    if (i != null) {
                        items.add(i);
                    }
                    if (items.size() > 100) {
                        break;
                    }
                }
            }

            // The popup is hidden before the new results are set, and it stays hidden when nothing
            // was found.
            MainFrame.getInstance().hidePopup(POPUP_HEADER_SEARCH_RESULT);
            if (!items.isEmpty()) {
                searchModel.setResults(items);
                MainFrame.getInstance().showPopup(POPUP_HEADER_SEARCH_RESULT);
                // Focus moves to the results popup component with id found.item, so the keyboard
                // can move through the results.
                changeFocus((UiComponent) MainFrame.getInstance().getPopup(POPUP_HEADER_SEARCH_RESULT).getById("found.item"));
            }
        }
    }

    /**
     * Supplies the result rows: getCloneCount tells how many copies of the row template to make,
     * and prepareComponent fills copy n from the list entry with the same index.
     */
    @UiModel("header.searchResult")
    public static class SearchResultModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener {


        private static final String ITEM_PRICE = "item.price";
        private static final String ITEM_NAME = "item.name";
        private static final String ITEM_CATEGORY = "item.category";
        private static final String ITEM_PHOTO = "item.photo";
        /**
         * Starts empty, so no rows exist before the first search; setResults keeps the given list
         * reference and fires a data change so the rows are rebuilt.
         */
        private List<SearchedItem> searchResult = new ArrayList<>();

        @UiAutowire
        private ShopManager shopManager;
        @UiAutowire
        private ScreenNavigator navigator;

        /**
         * Replaced in prepareComponent with a formatter for each item's currency.
         */
        NumberFormat fmt = NumberFormat.getCurrencyInstance();

        public void setResults(List<SearchedItem> items) {
            searchResult = items;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        @Override
        public int getCloneCount() {
            return searchResult.size();
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            System.out.println("SearchResultModel prepareComponent");
            SearchedItem searchedItem = searchResult.get(n);
            TsoPanel foundItem = (TsoPanel) component;
            UiLabel labelPicture;
            UiLabel labelCategory;
            UiLabel labelName;
            UiLabel labelPrice;
            foundItem.getScheme().setTabGroup("result_" + n);
            labelPicture = (UiLabel) foundItem.getById(ITEM_PHOTO);
            labelCategory = (UiLabel) foundItem.getById(ITEM_CATEGORY);
            labelName = (UiLabel) foundItem.getById(ITEM_NAME);
            labelPrice = (UiLabel) foundItem.getById(ITEM_PRICE);

            if (searchedItem instanceof DtoShopItem) {
                DtoShopItem item = (DtoShopItem) searchedItem;
                // The category label is set only when the item's category can be found.
                DtoShopCategory cat = shopManager.getCategory((item).getCategory());
                if (cat != null) {
                    String categoryName = cat.getName();
                    labelCategory.setText(categoryName);
                }
                labelPicture.setImageIcon(shopManager.getItemPicture(item.getOfferId()));
                labelName.setText(item.getName());
                // Currency.getInstance throws IllegalArgumentException for a code it does not
                // know.
                fmt = CurrencyManager.getPriceFormater(Currency.getInstance(item.getCurrency()));
                labelPrice.setText(fmt.format(item.getPrice()));
                foundItem.setActionCommand((item).getOfferId());
                labelPicture.setActionCommand((item).getOfferId());
                labelCategory.setActionCommand((item).getOfferId());
                labelName.setActionCommand((item).getOfferId());
                labelPrice.setActionCommand((item).getOfferId());
                foundItem.addClickListener(goToProduct);
                labelPicture.addActionListener(goToProduct);
                labelCategory.addActionListener(goToProduct);
                labelName.addActionListener(goToProduct);
                labelPrice.addActionListener(goToProduct);
            }
            // Category rows hide the category label, show the category caption in the price label
            // and use up to two leading characters of the name as the picture, e.g. "Toys" gives
            // "To" and "A" gives "A".
            if (searchedItem instanceof DtoShopCategory) {
                DtoShopCategory item = (DtoShopCategory) searchedItem;
                labelCategory.setVisible(false);
                labelName.setText(item.getName());
                labelPrice.setFontScheme("search.item.category");
                labelPrice.setText(TextResources.getString("captions.category"));
                labelPicture.setMaximumSize(new Dimension(70, 70));
                labelPicture.setMinimumSize(new Dimension(70, 70));
                labelPicture.setText(item.getName().substring(0, Math.min(2, item.getName().length())));
                labelPicture.setBorder(CustomBordersFactory.createNextColorPanelBackground());
                labelPicture.repaint();
                foundItem.setActionCommand(item.getId());
                labelPicture.setActionCommand(item.getId());
                labelCategory.setActionCommand(item.getId());
                labelName.setActionCommand(item.getId());
                labelPrice.setActionCommand(item.getId());
                foundItem.addClickListener(goToCategory);
                labelPicture.addActionListener(goToCategory);
                labelCategory.addActionListener(goToCategory);
                labelName.addActionListener(goToCategory);
                labelPrice.addActionListener(goToCategory);
            }
        }

        /**
         * Both popups are closed before opening the product screen with a quantity of one; the
         * offer id comes from the clicked component's action command.
         */
        ActionListener goToProduct = e -> {
            MainFrame.getInstance().hidePopup(POPUP_INCOME_SEARCH_KEYBOARD);
            MainFrame.getInstance().hidePopup(POPUP_HEADER_SEARCH_RESULT);
            navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(shopManager.getItemDetails(e.getActionCommand()), BigDecimal.ONE));
        };

        /**
         * Works like goToProduct, but loads the category whose id is in the action command.
         */
        ActionListener goToCategory = e -> {
            MainFrame.getInstance().hidePopup(POPUP_INCOME_SEARCH_KEYBOARD);
            MainFrame.getInstance().hidePopup(POPUP_HEADER_SEARCH_RESULT);
            navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(shopManager.getCategory(e.getActionCommand())));
        };

        /**
         * Rows need no state refresh after they are prepared.
         */
        @Override
        public void updateComponentState(int n, UiComponent component) {
        }

        /**
         * Clicks are handled by goToProduct and goToCategory, not by the model itself.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

}
