/*
 * Shows the shop items marked as favorites in a scrolling grid, with a return label that navigates
 * back. Each time the screen is shown, the grid's column and row counts are taken from the UI
 * resources. The nested model keeps the favorites list. It loads that list from ShopManager only
 * in cashier run mode, and it fills each grid cell with a picture, name, category, price, a
 * favorite toggle, and info and cart actions. Adding or removing a favorite updates the local
 * list, passes the change on to ShopManager in cashier mode, and fires a data-changed event.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Point;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.BarcodeReaderMode;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.utils.UiUtils;

@UiTsoPanel("screen.items.favorites")
public class ShopItemFavoritesScreen extends BaseScreen<NullContext> {

    /**
     * Component id of the scroll grid, shared with the annotation on the grid field.
     */
    private static final String PROV_GRID_GRID = "prov_grid.grid";
    @UiModel
    ShopItemFavoritesModel favoritesItems;
    @UiPanelComponent(id = "label.return.back")
    UiLabel labelReturn;

    @UiPanelComponent(id = PROV_GRID_GRID)
    private UiScrollGridPanel grid;

    @UiAutowire
    private ScreenNavigator navi;

    /**
     * labelReturn must already be assigned when this body runs, or registering the back listener
     * would throw a NullPointerException.
     */
    public ShopItemFavoritesScreen() {
        super(TsoScreen.shopItemFavories);
        labelReturn.addActionListener((e) -> {
            navi.navigateBack();
        });
    }

    /**
     * The base screen is shown first, and then the grid is resized, so the layout follows the
     * current grid configuration on every opening.
     */
    @Override
    public void showScreen(NullContext context) {
        super.showScreen(context);
        changePanelGrid();
    }

    protected void changePanelGrid() {
        // x gives the columns and y gives the rows, so a configuration of (4, 3) lays out four
        // columns and three rows per page.
        Point gridConfig = UiResources.getInstance().getGridConfig();
        grid.setGridColumns(gridConfig.x);
        grid.setGridRows(gridConfig.y);

    }

    /**
     * Nothing needs restoring for this screen, so a fresh empty context is returned each time.
     */
    @Override
    public NullContext getCurrentContext() {
        return new NullContext();
    }

    @Override
    protected boolean isBasketActive() {
        return true;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    /**
     * The back and home controls are turned off, and the screen's own return label handles going
     * back.
     */
    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @UiModel("favorite.items.model")
    public static class ShopItemFavoritesModel extends DefaultFlipModel {

        private ShopManager shopManager;
        private ScreenNavigator navigator;
        private PosConfiguration config;
        /**
         * Backing list for the grid; its size is the item count the grid sees.
         */
        List<DtoShopItem> items = new ArrayList<>();
        private ActionListener actionViewShopOffer;
        private ActionListener actionBuyShopOffer;


        /**
         * Price formatter for the main currency, built once per model instance and used for every
         * cell's price label.
         */
        NumberFormat fmt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
        private static final String LABEL_CART = "label.cart";
        private static final String LABEL_INFO = "label.info";
        private static final String LABEL_PRICE = "label.price";
        private static final String LABEL_CATEGORY = "label.category";
        private static final String LABEL_PICTURE = "label.picture";
        private static final String LABEL_NAME = "label.name";
        private static final String LABEL_FAVORITE = "label.like";
        private static final String SHOP_ITEM_OFFER_INNER = "shop.item.offer.inner";
        private static final String SHOP_ITEM_OFFER_INNER_COMPACT = "shop.item.offer.inner.compact";

        public ShopItemFavoritesModel() {

            shopManager = Main.findService(ShopManager.class);
            navigator = Main.findService(ScreenNavigator.class);
            config = Main.findService(PosConfiguration.class);

            // Favorites come from ShopManager only in cashier mode; in other modes the list starts
            // empty and changes only locally.
            if (config.getRunMode() == XmlRunMode.cashier) {
                items = shopManager.getShopItemFavorites();
            } else {
                items = new ArrayList<>();
            }


            // The offer id arrives as the event's action command, which prepareComponent sets on
            // each cell's controls. If no details are found for that id, nothing happens.
            actionViewShopOffer = (e) -> {
                Main.logger.debug("Start to open shop item " + System.nanoTime());
                DtoShopItemDetails item = shopManager.getItemDetails(e.getActionCommand());
                if (item != null) {
                    navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item));
                }
            };
            // Adds the offer whose id is carried in the action command to the basket.
            actionBuyShopOffer = (e) -> {
                ShopItemSkusManager.addToBasketItem(e.getActionCommand());
            };
            // Signals that the data changed, so that any view bound to this model picks up the
            // initial list.
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);

        }

        /**
         * Duplicates are kept out of the local list by offer id. The cashier-mode call to
         * ShopManager is still made when the item is already present.
         */
        public void addToFavorite(DtoShopItem dsid) {
            Main.logger.debug("Add item from favorites {}", dsid);
            if (!isShopItemInFavorites(dsid)) {
                items.add(dsid);
            }
            if (config.getRunMode() == XmlRunMode.cashier) {
                shopManager.addToFavorites(dsid);
            }
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        public void removeFromFavorite(DtoShopItem dsid) {
            Main.logger.debug("Remove item from favorites {}", dsid);
            // Matching is done by offer id rather than by object identity. Because additions are
            // deduplicated, there is at most one match to remove.
            Optional<DtoShopItem> removeItem = items.stream().filter(item -> item.getOfferId().equals(dsid.getOfferId())).findAny();
            if (removeItem.isPresent()) {
                items.remove(removeItem.get());
            }
            if (config.getRunMode() == XmlRunMode.cashier) {
                shopManager.removeFromFavorites(dsid);
            }
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /**
         * Empties only the in-memory list and then notifies listeners of the change.
         */
        public void clearFavorites() {
            Main.logger.debug("Clear all favorites");
            items.clear();
            if (config.getRunMode() == XmlRunMode.cashier) {

            }

            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        /**
         * True when any listed item has the same offer id as the given item; an empty list gives
         * false.
         */
        public boolean isShopItemInFavorites(DtoShopItem itemDetails) {
            return items.stream().filter(dsid -> dsid.getOfferId().equals(itemDetails.getOfferId())).count() > 0;
        }

        public boolean isShopItemInFavorites(String offerId) {
            return items.stream().filter(dsid -> dsid.getOfferId().equals(offerId)).count() > 0;
        }

        /**
         * index must lie in [0, getTotalItems()). The cell must contain an inner panel that holds
         * the labels with the ids listed above, because each lookup is cast and used directly.
         */
        @Override
        public void prepareComponent(int index, UiComponent component) {
            TsoPanel panel = (TsoPanel) component;
            DtoShopItem dsid = items.get(index);

            TsoPanel shopItemPanel = null;

            shopItemPanel = (TsoPanel) panel.getById(SHOP_ITEM_OFFER_INNER);

            shopItemPanel.setVisible(true);

            String offerId = dsid.getOfferId();
            UiLabel labelPicture = (UiLabel) shopItemPanel.getById(LABEL_PICTURE);
            UiLabel labelName = (UiLabel) shopItemPanel.getById(LABEL_NAME);
            UiLabel labelCategory = (UiLabel) shopItemPanel.getById(LABEL_CATEGORY);
            UiLabel labelPrice = (UiLabel) shopItemPanel.getById(LABEL_PRICE);
            UiLabel labelInfo = (UiLabel) shopItemPanel.getById(LABEL_INFO);
            UiLabel labelAddToCart = (UiLabel) shopItemPanel.getById(LABEL_CART);
            UiLabel labelFavorite = (UiLabel) shopItemPanel.getById(LABEL_FAVORITE);

            // The favorite state is read once, when the cell is bound. A click toggles relative to
            // that value and then sets the label's selection from the list as it is after the
            // change.
            boolean isFavorite = isShopItemInFavorites(dsid);
            labelFavorite.setSelected(isFavorite);
            labelFavorite.addActionListener((e) -> {
                if (isFavorite) {
                    removeFromFavorite(dsid);
                } else {
                    addToFavorite(dsid);
                }

                labelFavorite.setSelected(isShopItemInFavorites(dsid));
            });

            // When the category exists and has a non-empty name, both the category and the name
            // are shown. Otherwise only the name is shown, with the name font scheme applied.
            DtoShopCategory cat = shopManager.getCategory(dsid.getCategory());
            if (cat != null && !cat.getName().isEmpty()) {
                String categoryName = cat.getName();
                labelCategory.setText(categoryName);
                labelName.setText(dsid.getName());
            } else {
                labelName.setText(dsid.getName());
                labelName.setFontScheme("panel.shop.item.name");
                labelName.repaint();
            }
            labelPicture.setImageIcon(shopManager.getItemPicture(dsid.getOfferId()));
            labelPrice.setText(fmt.format(dsid.getPrice()));
            // Both controls carry the offer id as their action command, which is how the shared
            // listeners learn which offer was clicked.
            labelInfo.setActionCommand(offerId);
            labelAddToCart.setActionCommand(offerId);

            labelInfo.addActionListener(actionViewShopOffer);
            labelAddToCart.addActionListener(actionBuyShopOffer);
            // The configured click mode decides whether clicking the rest of the cell adds the
            // item to the basket or opens its details.
            if (config.getShopItemClickMode() == BarcodeReaderMode.addToBasket) {
                UiUtils.setActionForControls(panel, actionBuyShopOffer, offerId, labelInfo, labelAddToCart);
            } else {
                UiUtils.setActionForControls(panel, actionViewShopOffer, offerId, labelInfo, labelAddToCart);
            }
        }

        /**
         * Cells need no extra state refresh beyond what prepareComponent sets.
         */
        @Override
        public void updateComponentState(int index, UiComponent component) {
        }

        /**
         * All items are already held in memory, so there is nothing to fetch ahead of a page.
         */
        @Override
        public void preFetchPage(int itemFrom, int itemTo) {

        }

        /**
         * The grid shows exactly as many cells as there are favorites, so an empty list gives an
         * empty grid.
         */
        @Override
        public int getTotalItems() {
            return items.size();
        }
    }

}
