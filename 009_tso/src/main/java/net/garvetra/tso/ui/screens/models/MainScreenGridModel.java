/*
 * Feeds the main screen grid with one cell per configured main-screen entry. updateAndSortItems
 * loads the entries from ContentManager, orders the shop item refs by caption within their own
 * slots, stores the count and fires a data change. prepareComponent then takes each cell's
 * TsoPanel, picks the entry by its type, reveals the matching sub-panel, fills its labels and
 * binds a click listener whose action command carries the entry's id. The listeners are built once
 * in the constructor and navigate to screens, add an offer to the basket or start cooking; the
 * category and buy listeners first run a click-timing check that can restart the application. The
 * nested market variant shows no cashier or pays entries, and it sorts the list object returned by
 * getItems() instead of its own copy.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.border.Border;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.BarcodeReaderMode;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenItem;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenKassa;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenPaysRef;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenShopItemRef;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenShopRef;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.HeaterManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainGlassPanel;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.screens.ShopItemFavoritesScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashierContext;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.screens.context.MDBContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.usecases.GoCookWithoutPaymentUseCase;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Paging comes from DefaultFlipModel, and as a ModelDataListener any data change it receives
 * triggers a full reload through updateAndSortItems.
 */
public class MainScreenGridModel extends DefaultFlipModel implements ModelDataListener {
    /**
     * Key under which getBasket looks up the shared BasketModel in Models.
     */
    protected static final String APP_BASKET = "app.basket";
    protected static final String PANEL_SHOP_ITEM_NAME = "panel.shop.item.name";

    protected static final String LABEL_CASH_BACK_FOR_REGULAR = "label.cashBackForRegular";
    protected static final String LABEL_CASH_BACK_FOR_NEW = "label.cashBackForNew";
    protected static final String CAPTIONS_CASHBACK_FOR_REGULAR = "captions.cashback.for.regular";
    protected static final String CAPTIONS_CASHBACK_FOR_NEW = "captions.cashback.for.new";

    protected static final String LABEL_CART = "label.cart";
    protected static final String LABEL_INFO = "label.info";
    protected static final String LABEL_PRICE = "label.price";
    protected static final String LABEL_CATEGORY = "label.category";
    protected static final String LABEL_PICTURE = "label.picture";
    protected static final String LABEL_FULLNAME = "label.fullname";
    protected static final String LABEL_SHORT_NAME = "label.shortName";

    protected static final String ICON_FREE_PRICE = "icon.freePrice";
    protected static final String SHOP_ITEM_OFFER_INNER_COMPACT = "shop.item.offer.inner.compact";
    protected static final String SHOP_ITEM_OFFER_HORIZONTAL = "shop.item.offer.horizontal";
    protected static final String ADDITIONAL_BUTTON_FREE_PRICE = "additional.button.freePrice";
    protected static final String SHOP_ITEM_CATEGORY = "shop.item.category";
    protected static final String PANEL_ADDITIONAL_BUTTON = "panel.additional.button";
    protected static final String PANEL_FREE_PRICE = "panel.freePrice";
    protected static final String PANEL_RETURN = "panel.return";
    protected static final String LABEL_FAVORITE = "label.like";
    public static final String LABEL_NAME = "label.name";

    protected ContentManager contentManager;
    protected ScreenNavigator navigator;
    protected PosConfiguration config;
    protected ShopManager shopManager;
    protected VendingManager vendingManager;
    protected LoyaltyManager loyaltyMan;
    protected HeaterManager heatMan;
    protected ServerNotificator notifyMan;
    protected ActionListener actionPays;
    protected ActionListener actionFreePrice;
    protected ActionListener actionShopCategory;
    protected ActionListener actionViewShopOffer;
    protected ActionListener actionBuyShopOffer;
    ActionListener actionGoCook;
    /**
     * Entries in grid order, refilled by updateAndSortItems; prepareComponent indexes it directly,
     * so cell indexes must stay below wholeCount.
     */
    protected List<XmlMainScreenItem> items = new ArrayList<>();
    /**
     * Entry count as of the last reload; getTotalItems reports this value rather than
     * items.size().
     */
    protected int wholeCount = 0;
    /**
     * Price formatter for the main currency, created once per model and used for every non-free
     * offer price.
     */
    protected NumberFormat formatter = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
    /**
     * Filled lazily by getBasket.
     */
    BasketModel basket;

    /**
     * Each service is looked up once here and kept in a field, so a service registered after
     * construction is not picked up by this model.
     */
    public MainScreenGridModel(ShopItemFavoritesScreen.ShopItemFavoritesModel favoritesModel) {
        contentManager = Main.findService(ContentManager.class);
        navigator = Main.findService(ScreenNavigator.class);
        config = Main.findService(PosConfiguration.class);
        shopManager = Main.findService(ShopManager.class);
        loyaltyMan = Main.findService(LoyaltyManager.class);
        vendingManager = Main.findService(VendingManager.class);
        heatMan = Main.findService(HeaterManager.class);
        notifyMan = Main.findService(ServerNotificator.class);
        // The action command must be a decimal group id: a non-numeric command throws
        // NumberFormatException, and a command that matches no group does nothing. The loop stops
        // at the first matching group.
        actionPays = e -> {
            int id = Integer.parseInt(e.getActionCommand());

            for (XmlProvidersGroup g : contentManager.getProvidersCatalog().getGroups()) {
                if (g.getId() == id) {
                    navigator.navigateTo(TsoScreen.paysCatalog, new PaysScreenContext(g));
                    break;
                }
            }
        };

        // Opens cashier input with the current basket wrapped in the pay contexts; the action
        // command is ignored.
        actionFreePrice = e -> navigator.navigateTo(TsoScreen.cashierInput, new CashierContext(new PayBasketContext(getBasket())));
        // The timing check runs before the lookup, so a slow click can restart the app before any
        // navigation. An unknown category id (null result) leaves the screen unchanged.
        actionShopCategory = e -> {
            checkActionTime();
            DtoShopCategory cat = shopManager.getCategory(e.getActionCommand());
            if (cat != null) {
                navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(cat));
            }
        };

        // Unlike the buy and category actions, viewing an offer skips checkActionTime; unknown
        // offer ids give null and are ignored.
        actionViewShopOffer = e -> {
            DtoShopItemDetails item = shopManager.getItemDetails(e.getActionCommand());

            if (item != null) {
                navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item));
            }
        };

        // The action command is the offer id handed to ShopItemSkusManager; the timing check runs
        // first.
        actionBuyShopOffer = e -> {
            checkActionTime();
            System.err.println("actionBuyShopOffer start " + System.currentTimeMillis());
            ShopItemSkusManager.addToBasketItem(e.getActionCommand());
        };

        // Used for free offers only: the offer id goes to GoCookWithoutPaymentUseCase without any
        // payment step.
        actionGoCook = e -> {
            GoCookWithoutPaymentUseCase.execute(e.getActionCommand());
        };
    }

    /**
     * Compares now with MainGlassPanel.lastClickTime. Example: last click recorded at 10000 ms,
     * handler runs at 13500 ms, the gap is 3500 > 3000, so a warning notification is added and the
     * application restarts. A gap of exactly 3000 ms does not trigger it.
     */
    private void checkActionTime() {
        long clickTime = System.currentTimeMillis();

        if (clickTime - MainGlassPanel.lastClickTime > 3000) {
            Main.logger.debug("App is tupit. Send notification to server. Restart app");
            notifyMan.addNotification(LogDeviceRequest.Source.application,
                    LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error);

            Main.restartApplication();
        }
    }

    /**
     * Wraps another listener and forwards each event to it unchanged; it adds no checks of its
     * own.
     */
    public static class CheckedActionListener implements ActionListener {
        private ActionListener action;

        public CheckedActionListener(ActionListener action) {
            this.action = action;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            action.actionPerformed(e);
        }
    }

    /**
     * Returns the new entry count after reloading and sorting. Listeners of the model are notified
     * only after wholeCount is updated, so they read the new total.
     */
    public int updateAndSortItems() {
        // items is protected and can be reassigned by subclasses, so it is re-created if null
        // before clearing.
        if (items == null) {
            items = new ArrayList<>();
        }

        // Clearing first makes each reload replace the entries rather than append to them.
        items.clear();

        // A null entry list from the content manager leaves the grid empty, with a count of 0.
        if (contentManager.getMainScreen().getItems() != null) {
            items.addAll(contentManager.getMainScreen().getItems());
        }

        sortShopItems(items);

        this.wholeCount = items.size();

        fireModelChanged(ModelChangedEvent.CHANGED_DATA);

        return this.wholeCount;
    }

    /**
     * Only shop item refs are ordered, by lower-cased caption, within the slots they already
     * occupy. Every other entry type keeps its position.
     */
    protected static void sortShopItems(List<XmlMainScreenItem> items) {
        // Collects the shop item refs, keeping their order, so they can be sorted apart from the
        // other entry types.
        List<XmlMainScreenItem> shopItems = new ArrayList<>();
        for (XmlMainScreenItem it : items) {
            if (it instanceof XmlMainScreenShopItemRef) {
                shopItems.add(it);
            }
        }
        // The comparison is case-insensitive through lower-casing: "apple" comes before "Banana".
        Collections.sort(shopItems, (o1, o2) -> o1.getCaption().toLowerCase().compareTo(o2.getCaption().toLowerCase()));
        int next = 0;
        // Writes the sorted refs back into the slots shop refs held before. Example: [Kassa, Item
        // "b", Shop, Item "A"] becomes [Kassa, Item "A", Shop, Item "b"].
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof XmlMainScreenShopItemRef) {
                items.set(i, shopItems.get(next++));
            }
        }
    }

    @Override
    public int getTotalItems() {
        return this.wholeCount;
    }

    /**
     * One border instance is shared by every cell this model prepares.
     */
    protected Border panelBorder = CustomBordersFactory
            .createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15);


    /**
     * Each call sets the shared border, then dispatches on the entry's type. An entry of any other
     * type keeps only the border.
     */
    @Override
    public void prepareComponent(int nItem, UiComponent component) {
        System.err.println("MainScreenGridModel prepareComponent " + nItem);
        TsoPanel panel = (TsoPanel) component;
        panel.setBorder(panelBorder);
        XmlMainScreenItem item = items.get(nItem);

        boolean isKassaOrLoyalty = item instanceof XmlMainScreenKassa || item instanceof XmlMainScreenPaysRef ||
                (isHavePromoShow() && config.isYourselfService() && nItem == -1);

        // Kassa and pays entries make the additional-button panel visible before their fill method
        // labels the button.
        if (isKassaOrLoyalty) {
            panel.getById(PANEL_ADDITIONAL_BUTTON).setVisible(true);
        }

        if (item instanceof XmlMainScreenKassa) {
            createMainScreenKassaItem(panel, item);
        } else if (item instanceof XmlMainScreenPaysRef) {
            createMainScreenPaysRefItem(panel, item);
        } else if (item instanceof XmlMainScreenShopRef) {
            createCategoryItem(panel, item);
        } else if (item instanceof XmlMainScreenShopItemRef) {
            createShopItem(panel, item);
        }
    }

    /**
     * Fills a single offer cell: picture, caption and price, then binds the click to one of three
     * actions according to the offer.
     */
    protected void createShopItem(TsoPanel panel, XmlMainScreenItem item) {
        TsoPanel shopItemPanel = null;

        // The configured main-screen view picks the horizontal or the compact offer layout; only
        // the chosen sub-panel is made visible.
        if (config.getConfig().getMainScreenView().isUseHorizontalPanel()) {
            shopItemPanel = (TsoPanel) panel.getById(SHOP_ITEM_OFFER_HORIZONTAL);
        } else {
            shopItemPanel = (TsoPanel) panel.getById(SHOP_ITEM_OFFER_INNER_COMPACT);
        }

        shopItemPanel.setVisible(true);

        String offerId = ((XmlMainScreenShopItemRef) item).getOfferId();
        UiLabel labelPicture = (UiLabel) shopItemPanel.getById(LABEL_PICTURE);
        UiLabel labelCategory = (UiLabel) shopItemPanel.getById(LABEL_CATEGORY);
        UiLabel labelName = (UiLabel) shopItemPanel.getById(LABEL_NAME);
        UiLabel labelPrice = (UiLabel) shopItemPanel.getById(LABEL_PRICE);
        // Item data from ShopManager supplies the free flag and the price.
        DtoShopItem itemDetails = shopManager.getShopItem(offerId);

        labelPicture.setImageIcon(shopManager.getItemPicture(offerId));
        labelName.setText(item.getCaption());
        // The category label is always blanked on main-screen cells.
        labelCategory.setText("");

        // Free offers show no price text.
        if (itemDetails.isFree()) {
            labelPrice.setText("");
        } else {
            labelPrice.setText(formatter.format(itemDetails.getPrice()));
        }

        // Free offers start cooking; paid offers are added straight to the basket when the click
        // mode is addToBasket, and in any other mode they open the offer details.
        if (itemDetails.isFree()) {
            UiUtils.setActionForControls(panel, actionGoCook, offerId);
        } else {
            if(config.getShopItemClickMode() == BarcodeReaderMode.addToBasket)
                UiUtils.setActionForControls(panel, actionBuyShopOffer, offerId);
            else
                UiUtils.setActionForControls(panel, actionViewShopOffer, offerId);
        }
    }

    /**
     * Category cells show the caption and short name. A click opens that category, except for the
     * coffee category when an MDB coffee maker is set.
     */
    protected void createCategoryItem(TsoPanel panel, XmlMainScreenItem item) {
        TsoPanel categoryPanel = (TsoPanel) panel.getById(SHOP_ITEM_CATEGORY);
        categoryPanel.setVisible(true);
        UiLabel labelShortName = (UiLabel) categoryPanel.getById(LABEL_SHORT_NAME);
        UiLabel labelName = (UiLabel) categoryPanel.getById(LABEL_FULLNAME);
        String categoryName = ((XmlMainScreenShopRef) item).getCaption();

        labelName.setText(categoryName);

        labelShortName.setText(((XmlMainScreenShopRef) item).getShortName());

        // With an MDB coffee maker, a category captioned "Coffee" or "Кофе" gets its own handler
        // instead of normal category navigation.
        if (config.getCoffeeMaker().isMDB() && ("Coffee".equals(categoryName) || "Кофе".equals(categoryName))) {
            UiUtils.setActionForControls(panel, e -> {
                // The in-cart check comes first: MDB coffee already in the cart gets a reminder,
                // an empty basket opens the MDB coffee screen, and any other basket contents get a
                // message that coffee is bought separately.
                if (getBasket().isMDBCoffeeInCart()) {
                    MessageBox.show("", TextResources.getString("msg.please.buy.your.coffee"), BoxButton.getBtnOk());
                } else if (getBasket().isEmpty()) {
                    navigator.navigateTo(TsoScreen.mdbCoffee, new MDBContext());
                } else {
                    MessageBox.show("", TextResources.getString("msg.you.can.buy.coffee.in.separate"), BoxButton.getBtnOk());
                }
            }, "");
        } else {
            UiUtils.setActionForControls(panel, actionShopCategory, ((XmlMainScreenShopRef) item).getCategoryId());
        }
    }

    /**
     * Labels the button with the localized caption of the pays entry and gives it the free-cost
     * fill.
     */
    protected void createMainScreenPaysRefItem(TsoPanel panel, XmlMainScreenItem item) {
        UiLabel freePriceButton = (UiLabel) panel.getById(ADDITIONAL_BUTTON_FREE_PRICE);
        freePriceButton.setText(TextResources.getMainScreenString(((XmlMainScreenPaysRef) item).getCaption()));
        freePriceButton.setBorder(CustomBordersFactory.createFillBackground(CustomBordersFactory.PANEL_FREE_COST, true));
        // actionPays parses this group id with Integer.parseInt, so it must be a decimal number.
        UiUtils.setActionForControls(panel, actionPays, ((XmlMainScreenPaysRef) item).getGroupId());
    }

    /**
     * The cashier entry gets its listener twice: once on the button and once through the
     * free-price panel's controls, both with an empty command.
     */
    protected void createMainScreenKassaItem(TsoPanel panel, XmlMainScreenItem item) {
        if (item instanceof XmlMainScreenKassa) {
            UiLabel b = (UiLabel) panel.getById(ADDITIONAL_BUTTON_FREE_PRICE);
            b.setText(TextResources.getString("captions.pays.cashier"));
            b.addActionListener(actionFreePrice);
            TsoPanel freePricePanel = (TsoPanel) panel.getById(PANEL_FREE_PRICE);
            freePricePanel.setVisible(true);
            UiUtils.setActionForControls(freePricePanel, actionFreePrice, "");
        }
    }

    /**
     * True only when loyalty is enabled and at least one coupon exists; the coupons are not
     * fetched when loyalty is off.
     */
    protected boolean isHavePromoShow() {
        return config.isLoyaltyEnabled() && !loyaltyMan.getAllCoupons().isEmpty();
    }

    /**
     * Only logs; a cell keeps what prepareComponent set.
     */
    @Override
    public void updateComponentState(int nItem, UiComponent component) {
        System.err.println("MainScreenGridModel updateComponentState " + nItem);
    }

    /**
     * No-op: all entries are already held in items after a reload.
     */
    @Override
    public void preFetchPage(int nItemFrom, int nItemTo) {
    }

    /**
     * Any data change reloads and re-sorts all entries, which in turn fires this model's own data
     * change.
     */
    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        updateAndSortItems();
    }

    /**
     * Caches the first non-null BasketModel found; if the lookup gives null, the next call tries
     * again.
     */
    public BasketModel getBasket() {
        if (basket == null) {
            basket = (BasketModel) Models.findModel(APP_BASKET);
        }

        return basket;
    }

    /*-------------------------------------------------------------------------------------------------------*/
    /*       MainScreenGridMarketModel                                                                       */
    /*-------------------------------------------------------------------------------------------------------*/

    public static class MainScreenGridMarketModel extends MainScreenGridModel implements ModelDataListener {
        /**
         * Same services and listeners as the base model; only loading, dispatch and offer filling
         * are overridden.
         */
        public MainScreenGridMarketModel(ShopItemFavoritesScreen.ShopItemFavoritesModel favoritesModel) {
            super(favoritesModel);
        }
        @Override
        public int updateAndSortItems() {
            // The list returned by getItems() is used and sorted as is, so the sort reorders that
            // list object itself; a null list is replaced by an empty one.
            items = contentManager.getMainScreen().getItems();
            if (items == null) {
                items = new ArrayList<>();
            }

            sortShopItems(items);

            this.wholeCount = items.size();
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
            return this.wholeCount;
        }

        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {
        }

        @Override
        public int getTotalItems() {
            return this.wholeCount;
        }

        /**
         * No additional-button panel is revealed here, since cashier and pays entries are skipped.
         */
        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            TsoPanel panel = (TsoPanel) component;
            panel.setBorder(panelBorder);
            XmlMainScreenItem item = items.get(nItem);

            if (item instanceof XmlMainScreenKassa || item instanceof XmlMainScreenPaysRef) {
                // cashier and pays items are not shown on the market main screen
            } else if (item instanceof XmlMainScreenShopRef) {
                createCategoryItem(panel, item);
            } else if (item instanceof XmlMainScreenShopItemRef) {
                createShopItem(panel, item);
            }
        }

        /**
         * Same layout choice, labels and click binding as the base createShopItem.
         */
        @Override
        protected void createShopItem(TsoPanel panel, XmlMainScreenItem item) {
            TsoPanel shopItemPanel = null;

            if (config.getConfig().getMainScreenView().isUseHorizontalPanel()) {
                shopItemPanel = (TsoPanel) panel.getById(SHOP_ITEM_OFFER_HORIZONTAL);
            } else {
                shopItemPanel = (TsoPanel) panel.getById(SHOP_ITEM_OFFER_INNER_COMPACT);
            }

            shopItemPanel.setVisible(true);

            String offerId = ((XmlMainScreenShopItemRef) item).getOfferId();
            UiLabel labelPicture = (UiLabel) shopItemPanel.getById(LABEL_PICTURE);
            UiLabel labelName = (UiLabel) shopItemPanel.getById(LABEL_NAME);
            UiLabel labelPrice = (UiLabel) shopItemPanel.getById(LABEL_PRICE);
            UiLabel labelCategory = (UiLabel) shopItemPanel.getById(LABEL_CATEGORY);
            labelPicture.setImageIcon(shopManager.getItemPicture(offerId));
            labelName.setText(item.getCaption());

            DtoShopItem dsid = shopManager.getShopItem(offerId);

            labelCategory.setText("");
            if (dsid.isFree()) {
                labelPrice.setText("");
            } else {
                labelPrice.setText(formatter.format(dsid.getPrice()));
            }


            // Free offers cook directly; paid offers are added to the basket or open details,
            // depending on the click mode.
            if (dsid.isFree()) {
                UiUtils.setActionForControls(panel, actionGoCook, offerId);
            } else {
                if(config.getShopItemClickMode() == BarcodeReaderMode.addToBasket)
                    UiUtils.setActionForControls(panel, actionBuyShopOffer, offerId);
                else
                    UiUtils.setActionForControls(panel, actionViewShopOffer, offerId);
            }

        }
    }
}
