/*
 * Runs the goods-receipt screen. The operator picks an item by text search, by digits typed into
 * the search field, or by scanning its barcode, then sets a purchase price and a quantity and adds
 * the line to a shared items model that the item-income list screen takes over. Key input arrives
 * through onCharacterTyped, onBackspace, onEnterPressed and onTabPressed. It goes to whichever of
 * the search, price or quantity labels is selected; otherwise it is buffered as barcode
 * characters. selectItem resets the inputs and swaps the displayed item, and can ask the server in
 * the background for the purchase price and stock count. Price and quantity are kept only as label
 * text and are parsed back whenever they are read. The nested models feed the category popup, the
 * search-result popup and the picture flipper with its page dots.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.GetOfferByIdRequest;
import net.garvetra.tso.core.server.resp.ShopOfferInfoResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ItemScrollEvent;
import net.garvetra.tso.ui.events.ItemScrollListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.ItemIncomeContext;
import net.garvetra.tso.ui.screens.context.NullContext;

@UiTsoPanel("screen.itemIncome")
@UiHeadlessScreen
public class ItemIncomeScreen extends BaseScreen<ItemIncomeContext> implements KeyboardListener, TabKeyListener, DeniedBannerScreen, DeniedGoHomeByTimer
{
    /**
     * Popup ids that updateInputs shows and hides. The constructor gives the two keypad popups a
     * KeypadHelper and the search popup a KeyboardHelper.
     */
    private static final String POPUP_INCOME_QUANTITY_KEYPAD = "popup.income.quantity_keypad";
    private static final String POPUP_INCOME_PRICE_KEYPAD = "popup.income.price_keypad";
    private static final String POPUP_INCOME_SEARCH_KEYBOARD = "popup.income.search_keyboard";
    private static final String PANEL_TOTAL = "panel.total";
    private static final String LABEL_TOTAL_ICON = "label.total.icon";
    private static final String LABEL_TOTAL_INCOME_AMOUNT = "label.totalIncomeAmount";
    private static final String LABEL_TOTAL_INCOME_CNT = "label.totalIncomeCnt";

    @UiPanelComponent(id = "label.back")
    private UiLabel labelBack;
    @UiPanelComponent(id = "label.incomePrice")
    private UiLabel labelIncomePrice;
    @UiPanelComponent(id = "label.incomeQuantity")
    private UiLabel labelQuantity;
    @UiPanelComponent(id = "label.inStock")
    private UiLabel labelInStock;
    @UiPanelComponent(id = "label.salePrice")
    private UiLabel labelSalePrice;
    @UiPanelComponent(id = "combo.category")
    private UiComboBox comboCategory;
    @UiPanelComponent(id = "label.search")
    private UiLabel labelSearch;
    @UiPanelComponent(id = "label.message")
    private UiLabel labelMessage;
    @UiPanelComponent(id = "panel.itemInfo")
    private TsoPanel panelItemInfo;
    @UiPanelComponent(id = "label.itemName")
    private UiLabel labelItemName;
    @UiPanelComponent(id = "label.itemArticle")
    private UiLabel labelItemArticle;
    @UiPanelComponent(id = "label.itemCatName")
    private UiLabel labelItemCategoryName;
    @UiPanelComponent(id = LABEL_TOTAL_INCOME_CNT)
    private UiLabel labelTotalIncomeCnt;
    @UiPanelComponent(id = LABEL_TOTAL_INCOME_AMOUNT)
    private UiLabel labelTotalIncomeAmount;
    @UiPanelComponent(id = "btn.ok")
    private UiButton btnOk;
    @UiPanelComponent(id = "btn.cancel")
    private UiButton btnCancel;

    @UiModel("itemIncome.categories")
    private ItemIncomeCatListModel catListModel;
    @UiModel("itemIncome.searchResult")
    private SearchResultModel searchModel;
    @UiModel("itemIncome.item.pictures")
    private ItemPicturesModel picturesModel;
    /**
     * Holds the lines added so far. It survives navigating away and back, because showScreen
     * clears it only for an empty context.
     */
    @UiModel("itemIncome.items")
    private ItemIncomeItemsScreen.ItemIcomeListModel itemsModel;

    @UiAutowire
    private SearchManager searchManager;

    /**
     * Null means no item is chosen. getIncomePrice then returns 0, which keeps btnOk disabled.
     */
    private DtoShopItem selectedItem;
    /**
     * Collects characters typed while none of the three input labels is selected. selectItem
     * empties it, and so does a repeat scan of the same item.
     */
    private StringBuilder barcode = new StringBuilder();
    private TsoPanel popupSearch;
    private TsoPanel popupIncomePrice;
    private TsoPanel popupIncomeQuantity;

    public ItemIncomeScreen() {
        super(TsoScreen.itemIncome);

        // Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
        inactivityGoHomePeriod = 2 * 60 * 1000;

        labelBack.addActionListener(e -> navigator.navigateBack());

        // Tapping a label makes it the only selected input and opens its popup. labelMessage is
        // not one of the three inputs, so tapping it deselects all of them and hides every input
        // popup.
        labelSearch.addActionListener(e -> updateInputs(labelSearch));
        labelQuantity.addActionListener(e -> updateInputs(labelQuantity));
        labelIncomePrice.addActionListener(e -> updateInputs(labelIncomePrice));
        labelMessage.addActionListener(e -> updateInputs(labelMessage));

        comboCategory.addActionListener(e -> navigator.showPopup("popup.income.catList"));
        // Only events carrying the dependent-content bit refresh the caption and close the popup.
        // reset fires CHANGED_DATA alone, so it does not close anything here.
        catListModel.addModelDataListener(e -> {
            if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
                DtoShopCategory c = catListModel.getSelectedCategory();
                if (c == null) {
                    comboCategory.setText(TextResources.getString("captions.income.category"));
                }
                else {
                    comboCategory.setText(c.getName());
                }
                MainFrame.getInstance().hidePopup("popup.income.catList");
                comboCategory.repaint();
            }
        });

        // Picking a search hit selects that item and asks the server for its purchase data.
        searchModel.setListener(item -> selectItem(item, true));

        btnCancel.addActionListener(e -> selectItem(null, true));
        // Commits the selection with the quantity and price parsed back from the labels, then
        // clears the form. Without a selected item nothing happens.
        btnOk.addActionListener(e -> {
            if (selectedItem == null) {
                return;
            }
            itemsModel.add(new ItemIncomeItemsScreen.ItemInfo(selectedItem, getQuantity(), getIncomePriceBigDecimal()));
            selectItem(null, true);
        });

        // The total panel, its two labels and its icon all open the list screen, but only once at
        // least one line has been added.
        ActionListener actionGoNext = e -> {
            if (!itemsModel.isEmpty()) {
                navigator.navigateTo(TsoScreen.itemIncomeList, new NullContext());
            }
        };
        ((UiLabel)getById(LABEL_TOTAL_INCOME_CNT)).addActionListener(actionGoNext);
        ((UiLabel)getById(LABEL_TOTAL_INCOME_AMOUNT)).addActionListener(actionGoNext);
        ((UiLabel)getById(LABEL_TOTAL_ICON)).addActionListener(actionGoNext);
        ((TsoPanel)getById(PANEL_TOTAL)).addClickListener(actionGoNext);

        // The popups are looked up once. The helpers are created with this screen and the popup
        // and are not kept in fields.
        popupSearch = (TsoPanel) navigator.getPopup(POPUP_INCOME_SEARCH_KEYBOARD);
        new KeyboardHelper(this, popupSearch, config.getMainLanguage(), true);

        popupIncomePrice = (TsoPanel) navigator.getPopup(POPUP_INCOME_PRICE_KEYPAD);
        new KeypadHelper(this, popupIncomePrice);

        popupIncomeQuantity = (TsoPanel) navigator.getPopup(POPUP_INCOME_QUANTITY_KEYPAD);
        new KeypadHelper(this, popupIncomeQuantity);
    }

    /**
     * Turns the minor-unit price into a decimal using the item currency's default fraction digits:
     * 12345 with 2 digits gives 123.45. It needs selectedItem to be non-null; both callers check
     * this before they get here.
     */
    private BigDecimal getIncomePriceBigDecimal() {
        Currency c = Currency.getInstance(selectedItem.getCurrency());
        return new BigDecimal(BigInteger.valueOf(getIncomePrice()), c.getDefaultFractionDigits());
    }

    @Override
    public void onTabPressed(boolean shift) {
        if (labelSearch.isSelected()) {
            updateInputs(labelIncomePrice);
        }
        else if (labelIncomePrice.isSelected()) {
            updateInputs(labelQuantity);
        }
        else {
            updateInputs(labelSearch);
        }
    }

    @Override
    protected void doDefaultEnterOperation() {
        if (!itemsModel.isEmpty()) {
            navigator.navigateTo(TsoScreen.itemIncomeList, new NullContext());
        }
    }

    /**
     * A label ends up selected only if it is the active one and enabled, so a disabled price or
     * quantity label never takes focus or opens its keypad. The search placeholder is cleared when
     * search becomes active and is put back when focus leaves an empty search field.
     */
    private void updateInputs(UiLabel active) {
        labelIncomePrice.setSelected(active == labelIncomePrice && labelIncomePrice.isEnabled());
        labelQuantity.setSelected(active == labelQuantity && labelQuantity.isEnabled());
        labelSearch.setSelected(active == labelSearch && labelSearch.isEnabled());

        if (active == labelSearch) {
            if (labelSearch.getText().equals(TextResources.getString("captions.income.search"))) {
                labelSearch.setText("");
            }
        }
        else {
            if (labelSearch.getText().isEmpty()) {
                labelSearch.setText(TextResources.getString("captions.income.search"));
            }
        }
        labelSearch.repaint();

        if (active == labelSearch) {
            navigator.showPopup(POPUP_INCOME_SEARCH_KEYBOARD);
        }
        else {
            navigator.hidePopup(POPUP_INCOME_SEARCH_KEYBOARD);
        }
        if (active == labelIncomePrice && active.isEnabled()) {
            navigator.showPopup(POPUP_INCOME_PRICE_KEYPAD);
        }
        else {
            navigator.hidePopup(POPUP_INCOME_PRICE_KEYPAD);
        }
        if (active == labelQuantity && active.isEnabled()) {
            navigator.showPopup(POPUP_INCOME_QUANTITY_KEYPAD);
        }
        else {
            navigator.hidePopup(POPUP_INCOME_QUANTITY_KEYPAD);
        }
    }

    @Override
    public ItemIncomeContext getCurrentContext() {
        // Snapshot that showScreen restores: the item, the parsed quantity and price, and the
        // stock text exactly as shown.
        return new ItemIncomeContext(selectedItem, getQuantity(), getIncomePrice(), labelInStock.getText());
    }

    @Override
    public void showScreen(ItemIncomeContext context) {
        // An empty context starts a new receipt. Any other context, for example on returning from
        // the list, keeps the lines already collected.
        super.showScreen(context);
        if (context.isEmptyContext()) {
            itemsModel.clear();
        }

        labelIncomePrice.setSelected(false);
        labelQuantity.setSelected(false);
        labelSearch.setSelected(false);
        comboCategory.setText(TextResources.getString("captions.income.category"));
        labelSearch.setText(TextResources.getString("captions.income.search"));

        catListModel.reset();

        // Quantity and price are restored before selectItem(…, false). That call skips the reset
        // to price 0 and quantity 1 and skips the server request, so the restored values stay.
        setQuantity(context.getQuantity());
        setIncomePrice(context.getIncomePrice());
        labelInStock.setText(context.getInStock());

        selectItem(context.getItem(), false);
    }

    @Override
    public void onCharacterTyped(char ch) {
        if (labelSearch.isSelected()) {
            labelSearch.setText(labelSearch.getText() + ch);
            labelSearch.repaint();
            updateSearch();
        } else if (labelIncomePrice.isSelected()) {
            if (Character.isDigit(ch)) {
                setIncomePrice((getIncomePrice() * 10L) + Character.digit(ch, 10));
            }
        } else if (labelQuantity.isSelected()) {
            if (Character.isDigit(ch)) {
                setQuantity((getQuantity() * 10) + Character.digit(ch, 10));
            }
        } else {
            barcode.append(ch);
        }
    }

    @Override
    public void onBackspace() {
        if (labelSearch.isSelected()) {
            if (!labelSearch.getText().isEmpty()) {
                labelSearch.setText(labelSearch.getText().substring(0, labelSearch.getText().length() - 1));
                labelSearch.repaint();
                updateSearch();
            }
        } else if (labelIncomePrice.isSelected()) {
            setIncomePrice(getIncomePrice() / 10);
        } else if (labelQuantity.isSelected()) {
            setQuantity(getQuantity() / 10);
        }
    }

    /**
     * btnOk is enabled only when price and quantity are both positive. Each setter checks the
     * other value by parsing its label.
     */
    private void setQuantity(int v) {
        labelQuantity.setText(Integer.toString(v));
        labelQuantity.repaint();
        btnOk.setEnabled(getIncomePrice() > 0 && v > 0);
    }

    /**
     * Formats in the item's currency, or in the main currency when no item is selected. Fraction
     * digits are pinned to the currency default, so 500 with 2 digits shows as 5.00.
     */
    private void setIncomePrice(long v) {
        Currency currency = selectedItem == null
                ? CurrencyManager.getMainCurrency()
                : Currency.getInstance(selectedItem.getCurrency());
        NumberFormat fmt = CurrencyManager.getCurrencyFormat(currency);
        fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        labelIncomePrice.setText(fmt.format(
                new BigDecimal(BigInteger.valueOf(v), currency.getDefaultFractionDigits())
        ));
        labelIncomePrice.repaint();
        btnOk.setEnabled(v > 0 && getQuantity() > 0);
    }

    /**
     * Reverses setIncomePrice: the parsed amount is multiplied by 10^digits and rounded, so 123.45
     * becomes 12345. It returns 0 when no item is selected or the label text cannot be parsed.
     */
    private long getIncomePrice() {
        if (selectedItem == null) {
            return 0;
        }
        // The label is formatted in the item's currency, so parse it the same way
        Currency currency = Currency.getInstance(selectedItem.getCurrency());
        NumberFormat fmt = CurrencyManager.getCurrencyFormat(currency);
        try {
            return Math.round(
                    fmt.parse(labelIncomePrice.getText()).doubleValue() *
                    Math.pow(10.0d, currency.getDefaultFractionDigits()));
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Text that is not an integer reads as 0.
     */
    private int getQuantity() {
        try {
            return Integer.parseInt(labelQuantity.getText());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An empty field or the placeholder caption closes the results instead of searching.
     */
    private void updateSearch() {
        if (labelSearch.getText().isEmpty() ||
            labelSearch.getText().equals(TextResources.getString("captions.income.search")))
        {
            navigator.hidePopup("popup.income.searchResult");
            return;
        }

        // Searches shop hits by relevance, limited to the selected category's id, or to all
        // categories when none is selected.
        List<SearchManager.SearchHit> hits = searchManager.search(labelSearch.getText(),
                SearchManager.HitType.shop,
                catListModel.getSelectedCategory() == null ? null : catListModel.getSelectedCategory().getId(),
                ShopManager.Sorting.relevance,
                null);
        List<DtoShopItem> items = new ArrayList<>();
        // Each hit is resolved to its details and hits without details are skipped. The loop stops
        // once the list holds more than 100 items, that is at 101.
        for (SearchManager.SearchHit h : hits) {
            DtoShopItemDetails i = shopManager.getItemDetails(h.getId());
            if (i != null) {
                items.add(i);
            }
            if (items.size() > 100) {
                break;
            }
        }
        // The popup is closed first and reopened only when there are results, so an empty result
        // leaves it closed.
        navigator.hidePopup("popup.income.searchResult");
        if (!items.isEmpty()) {
            searchModel.setResults(items);
            navigator.showPopup("popup.income.searchResult");
        }
    }

    @Override
    public void onEnterPressed() {
        Main.logger.debug("Incoming onEnter barcode {}, selected item {}", barcode.toString(), selectedItem);
        if (PosConfiguration.isDebug()) {
            // Test barcode appended in debug mode
            barcode.append("01466072131963317211205");
        }
        // Search text that is not all digits is left as it is on Enter.
        if (labelSearch.isSelected()) {
            String search = labelSearch.getText();
            if (search.matches("^\\d+$")) {
                DtoShopItem item = shopManager.getItemByBarcode(search, true);
                if (item == null) {
                    MessageBox.show("", TextResources.getString("msg.item_w_bc_not_found", search), BoxButton.getBtnOk());
                    selectItem(null, true);
                } else {
                    selectItem(item, true);
                }
                labelSearch.setText("");
                labelSearch.repaint();
            }
        }
        else if (selectedItem == null) {
            Main.logger.debug("Selected item is null");
            if (barcode.length() > 0) {
                DtoShopItem item = shopManager.getItemByBarcode(barcode.toString(), true);
                if (item == null) {
                    MessageBox.show("", TextResources.getString("msg.item_w_bc_not_found", barcode), BoxButton.getBtnOk());
                    selectItem(null, true);
                } else {
                    selectItem(item, true);
                    Main.logger.debug("Found new item {}", item);
                }
            }
        }
        else {
            Main.logger.debug("Selected item is not null");
            // A matching scan only bumps the quantity and keeps the line open. An unknown or
            // different barcode falls through: the current item is committed and the buffer is
            // emptied by selectItem without selecting the scanned item.
            if (barcode.length() > 0) {
                System.err.println(1);
                DtoShopItem item = shopManager.getItemByBarcode(barcode.toString(), true);
                if (item != null && selectedItem.getId().equals(item.getId())) {
                    System.err.println(2);
                    setQuantity(getQuantity() + 1);
                    barcode.delete(0, barcode.length());
                    return;
                }
                System.err.println(3);
            }

            Main.logger.debug("Set new item after scanning");
            itemsModel.add(
                    new ItemIncomeItemsScreen.ItemInfo(
                    selectedItem,
                    getQuantity(),
                    getIncomePriceBigDecimal()));
            selectItem(null, true);
        }
    }

    /**
     * Closes both search popups, clears the search text and the barcode buffer, then points the
     * pictures model at the new item before updating the labels.
     */
    private void selectItem(DtoShopItem item, boolean updateFromServer) {
        navigator.hidePopup("popup.income.searchResult");
        navigator.hidePopup(POPUP_INCOME_SEARCH_KEYBOARD);

        labelSearch.setText("");
        labelSearch.repaint();

        barcode.delete(0, barcode.length());
        selectedItem = item;
        picturesModel.setItem(item);

        if (item != null) {
            labelMessage.setVisible(false);
            panelItemInfo.setVisible(true);
            labelQuantity.setEnabled(true);
            labelIncomePrice.setEnabled(true);
            btnCancel.setEnabled(true);
            NumberFormat fmt = CurrencyManager.getCurrencyFormat(Currency.getInstance(item.getCurrency()));
            labelSalePrice.setText(fmt.format(item.getPrice()));
            labelItemName.setText(item.getName());
            labelItemArticle.setText(item.getOfferId());
            // Looks up the category name by id; an item without a category shows the no-category
            // caption.
            labelItemCategoryName.setText(
                    item.getCategory() == null
                            ? TextResources.getString("captions.no_category")
                            : shopManager.getCategory(item.getCategory()).getName());

            // A fresh selection starts at price 0, quantity 1 and stock "0" until the server
            // replies. This gives a positive quantity but keeps btnOk disabled while the price is
            // still 0.
            if (updateFromServer) {
                setIncomePrice(0);
                setQuantity(1);
                labelInStock.setText("0");
                // The request runs in the background. The identity check in success drops replies
                // for an item that is no longer selected, for example after a quick reselect.
                BackgroundOperation.runBackground(new BackgroundOperation<ShopOfferInfoResponse>() {
                    @Override
                    public ShopOfferInfoResponse run() throws Exception {
                        return (ShopOfferInfoResponse) transactionManager.sendRequest(
                                new GetOfferByIdRequest(item.getOfferId()));
                    }

                    @Override
                    public void success(ShopOfferInfoResponse value) {
                        // A reply for an item no longer selected is dropped.
                        if (selectedItem != item) {
                            return;
                        }
                        labelItemArticle.setText(value.result.id_yml);
                        labelItemArticle.repaint();
                        if (value.result.price_purchase != null) {
                            Currency c = Currency.getInstance(item.getCurrency());
                            // The purchase price string is scaled to minor units: "12.5" with 2
                            // fraction digits becomes 1250.
                            setIncomePrice(Math.round(Double.parseDouble(value.result.price_purchase) * Math.pow(10.0d, c.getDefaultFractionDigits())));
                        }
                        // The stock count comes from the reply, or "0" when the reply has none.
                        labelInStock.setText(
                                value.result.countOnStore != null
                                        ? Integer.toString(value.result.countOnStore.intValue())
                                        : "0");
                    }

                    @Override
                    public void exception(Exception e) {
                        MainFrame.displayErrorMessage(TextResources.getString("captions.income.title"), e);
                    }
                });
            }
        }
        else {
            // With no item, the inputs are disabled and deselected and dashes are shown.
            // setIncomePrice(0) then formats in the main currency because selectedItem is already
            // null.
            labelMessage.setVisible(true);
            panelItemInfo.setVisible(false);
            labelInStock.setText("-");
            labelSalePrice.setText("-");
            labelQuantity.setEnabled(false);
            labelIncomePrice.setEnabled(false);
            btnOk.setEnabled(false);
            btnCancel.setEnabled(false);
            setIncomePrice(0);
            setQuantity(0);
            labelQuantity.setSelected(false);
            labelSearch.setSelected(false);
            labelIncomePrice.setSelected(false);
        }
        labelInStock.repaint();
        labelSalePrice.repaint();
    }

    /**
     * Category list for the popup. It is built on the first getCloneCount call, with a null
     * placeholder at index 0 that stands for all categories. reset drops the list and the
     * selection so the next count reloads it from ShopManager.
     */
    @UiModel("itemIncome.categories")
    public static class ItemIncomeCatListModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener
    {
        @UiAutowire
        private ShopManager shopManager;

        private List<DtoShopCategory> categories;
        private DtoShopCategory selectedCategory;

        public void reset() {
            selectedCategory = null;
            categories = null;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        public DtoShopCategory getSelectedCategory() {
            return selectedCategory;
        }

        @Override
        public int getCloneCount() {
            if (categories == null) {
                categories = new ArrayList<>(shopManager.getAllCategories());
                categories.add(0, null);
            }
            return categories.size();
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            // Index 0 shows the all-categories caption with an empty action command. Every other
            // row carries its category id as the command, which actionPerformed looks up.
            UiLabel l = (UiLabel)component;
            if (n > 0) {
                l.setText(categories.get(n).getName());
                l.setSelected(selectedCategory != null && categories.get(n).getId().equals(selectedCategory.getId()));
                l.setActionCommand(categories.get(n).getId());
            }
            else {
                l.setText(TextResources.getString("captions.income.all_categories"));
                l.setSelected(selectedCategory == null);
                l.setActionCommand("");
            }
            l.addActionListener(this);
        }

        @Override
        public void updateComponentState(int n, UiComponent component) {
            UiLabel l = (UiLabel)component;
            if (n > 0) {
                // Only the selection flag is refreshed; the texts and commands set in
                // prepareComponent stay.
                l.setSelected(selectedCategory != null && categories.get(n).getId().equals(selectedCategory.getId()));
            }
            else {
                l.setSelected(selectedCategory == null);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // An empty command, from row 0, clears the filter; any other command is resolved to
            // its category.
            if (!e.getActionCommand().isEmpty()) {
                selectedCategory = shopManager.getCategory(e.getActionCommand());
            }
            else {
                selectedCategory = null;
            }
            fireModelChanged(6);
        }
    }

    /**
     * Result rows are labels whose action command is the item's offer id. A click resolves details
     * for that id and passes them to the listener set by the screen.
     */
    @UiModel("itemIncome.searchResult")
    public static class SearchResultModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener
    {
        private List<DtoShopItem> searchResult = new ArrayList<>();
        private SearchItemClickListener listener;
        @UiAutowire
        private ShopManager shopManager;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (listener != null) {
                listener.itemSelected(shopManager.getItemDetails(e.getActionCommand()));
            }
        }

        /**
         * Replaces the list wholesale and notifies the clones to rebuild.
         */
        public void setResults(List<DtoShopItem> items) {
            searchResult = items;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        @Override
        public int getCloneCount() {
            return searchResult.size();
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            UiLabel label = (UiLabel)component;
            label.setText(searchResult.get(n).getName());
            label.setActionCommand(searchResult.get(n).getOfferId());
            label.addActionListener(this);
        }

        @Override
        public void updateComponentState(int n, UiComponent component)
        {
        }

        public void setListener(SearchItemClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Flip model whose page count is the item's picture count, 0 with no item. Each page is filled
     * from getItemPicture(item).
     */
    @UiModel("itemIncome.item.pictures")
            public static class ItemPicturesModel extends DefaultFlipModel {
        @UiAutowire
        private ShopManager shopManager;
        private DtoShopItem item;

        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {
        }

        @Override
        public int getTotalItems() {
            return item == null ? 0 : item.getPictures();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            UiLabel l = (UiLabel)component;
            l.setImageIcon(shopManager.getItemPicture(item));
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
        }

        public void setItem(DtoShopItem item) {
            this.item = item;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    /**
     * One page dot per picture. It forwards data changes from the pictures model and turns every
     * scroll into a state change, so updateComponentState enables only the dot matching the
     * current page.
     */
    @UiModel("itemIncome.item.pictures.paging")
            public static class ItemPicturesPagingModel extends DefaultUiModel implements ComponentsCloningModel, ItemScrollListener, ModelDataListener {
        private ItemPicturesModel picModel;

        public ItemPicturesPagingModel(ItemPicturesModel picModel) {
            this.picModel = picModel;
            picModel.addItemScrollListener(this);
            picModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(e.getWhatChanged());
        }

        @Override
        public void itemScrolled(ItemScrollEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        }

        @Override
        public int getCloneCount() {
            // Reads the pictures model's item field directly to size the dots, so the dot count
            // matches the number of flip pages.
            return picModel.item == null ? 0 : picModel.item.getPictures();
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            updateComponentState(n, component);
        }

        @Override
        public void updateComponentState(int n, UiComponent component) {
            UiLabel l = (UiLabel)component;
            l.setEnabled(n == picModel.getCurrentPage());
        }
    }



    /**
     * This screen hides the back/home, basket and search controls; it uses its own back label and
     * search field.
     */
    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    /**
     * Callback through which SearchResultModel hands a clicked result to the screen.
     */
    public interface SearchItemClickListener {
        void itemSelected(DtoShopItem item);
    }
}
