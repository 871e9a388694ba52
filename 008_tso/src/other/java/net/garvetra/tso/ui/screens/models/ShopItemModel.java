/*
 * Holds one shop item's details and its chosen quantity, and feeds them to nested view models that
 * each register as listeners on it. setItemDetails fires change code 5 (bits 1 and 4) and
 * setQuantity fires 4. Nested models that test bit 1 therefore refresh only when the item is
 * replaced, while those testing bit 4 also follow quantity changes. Each nested model re-emits its
 * own change code for the component it drives. Pictures and side items are loaded through the
 * ShopManager held by the outer model.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.swing.JComponent;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemParamValues;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.HtmlModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.PictureZoomDialog;

/**
 * Outer model shared by all nested models; they read its fields directly and subscribe through
 * addModelDataListener in their constructors.
 */
public class ShopItemModel extends DefaultUiModel {

    /**
     * Null until setItemDetails is called; while it is null the nested text, HTML and count
     * getters return empty strings or zero.
     */
    private DtoShopItemDetails itemDetails;
    /**
     * Starts at 0 and changes only through setQuantity, so a rejected request leaves the previous
     * value in place.
     */
    private int quantity;
    
    
    /**
     * Looked up once when the model is built; the nested models reach it as itemModel.shop for
     * pictures, side items and details by offer id.
     */
    private ShopManager shop = Main.findService(ShopManager.class);
    
    /**
     * May be null, which setQuantity treats as no stock limit.
     */
    private VendingManager vendingManager = Main.findService(VendingManager.class);

    public void setItemDetails(DtoShopItemDetails itemDetails) {
        this.itemDetails = itemDetails;
        // Code 5 sets bit 1 (item replaced) and bit 4 (quantity may differ), so listeners keyed on
        // either bit refresh.
        fireModelChanged(5);
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * With vending enabled and 3 units available, a request for 5 shows a message naming the item
     * and the count 3, then returns without storing the value or firing an event.
     */
    public void setQuantity(int quantity) {
    	// Refuse a quantity the vending machine cannot supply
    	if(vendingManager != null && vendingManager.isVendingEnabled() && vendingManager.countAvailableItems(itemDetails) < quantity){
    		MessageBox.show(TextResources.getString("captions.sorry"), TextResources.getString("msg.vending.not_enough", itemDetails.getName(), vendingManager.countAvailableItems(itemDetails)), BoxButton.ok);
    		return;
    	}
    	
    	this.quantity = quantity;
        // Code 4 alone, so bit-1 listeners such as the HTML models do not rebuild on a quantity
        // change.
        fireModelChanged(4);
    }

    public DtoShopItemDetails getItemDetails() {
        return itemDetails;
    }

    /**
     * Mirrors the outer quantity as formatted text, keeping its own copy so it fires only when the
     * value actually differs.
     */
    public static class QuantityModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private ShopItemModel itemModel;
        /**
         * Cached copy; starts at 0 to match the outer model's initial quantity.
         */
        private int quantity;

        public QuantityModel(ShopItemModel itemModel) {
            this.itemModel = itemModel;

            itemModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // Bit 4 is set both by setQuantity and by setItemDetails, so a new item with an
            // unchanged quantity fires nothing here.
            if ((e.getWhatChanged() & 4) != 0) {
                if (itemModel.getQuantity() != this.quantity) {
                    this.quantity = itemModel.getQuantity();
                    fireModelChanged(1);
                }
            }
        }

        @Override
        public String getText() {
            // Uses the default locale, so 1234 shows as "1,234" in an English locale.
            NumberFormat intFormat = NumberFormat.getInstance();
            return intFormat.format(quantity);
        }
    }

    /**
     * Reads the item details live on every getText but re-emits a change only when the item is
     * replaced or the cached quantity differs.
     */
    public static class PriceModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private ShopItemModel itemModel;
        /**
         * Price is computed from this cached value, not from the outer model, so the text follows
         * the last quantity seen in an event.
         */
        private int quantity;

        public PriceModel(ShopItemModel itemModel) {
            this.itemModel = itemModel;

            itemModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if ((e.getWhatChanged() & 4) != 0) {
                // Replacing the item fires even when the quantity is unchanged, because the unit
                // price or currency may differ.
                if (itemModel.getQuantity() != this.quantity || (e.getWhatChanged() & 1) != 0) {
                    this.quantity = itemModel.getQuantity();
                    fireModelChanged(1);
                }
            }
        }

        @Override
        public String getText() {
            if (itemModel.getItemDetails() == null) {
                return "";
            }

            NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
            // Currency.getInstance throws IllegalArgumentException if the item's currency code is
            // not a known ISO 4217 code.
            priceFormat.setCurrency(Currency.getInstance(itemModel.getItemDetails().getCurrency()));
            // Unit price times quantity, e.g. 2.50 and 3 give 7.50, formatted in the item's
            // currency under the default locale.
            return priceFormat.format(itemModel.getItemDetails().getPrice().multiply(new BigDecimal(quantity)));
        }
    }

    /**
     * Supplies one page per picture of the current item and opens a zoom dialog when a picture
     * label is clicked.
     */
    public static class PicturesModel extends DefaultFlipModel implements ModelDataListener, ActionListener {

        /**
         * Drives one cloned component per picture, enabling only the one whose index matches the
         * page last flipped to.
         */
        public static class PagingModel extends DefaultUiModel implements ComponentsCloningModel, PageFlipListener, ModelDataListener {

            private PicturesModel picturesModel;
            /**
             * Updated only by pageFlip; starts at the first picture.
             */
            private int nCurrentPicture = 0;

            public PagingModel(PicturesModel picturesModel) {
                this.picturesModel = picturesModel;

                picturesModel.addPageFlipListener(this);
                picturesModel.addModelDataListener(this);
            }

            @Override
            public void modelDataChanged(ModelChangedEvent e) {
                if ((e.getWhatChanged() & 1) != 0) {
                    // Code 1 on item replacement, so the clone count is read again from the new
                    // picture total.
                    fireModelChanged(1);
                }
            }

            @Override
            public int getCloneCount() {
                // Reads the outer model's fields through the pictures model, giving the same count
                // as PicturesModel.getTotalItems.
                return picturesModel.itemModel.itemDetails == null ? 0 : picturesModel.itemModel.itemDetails.getPictures();
            }

            @Override
            public void prepareComponent(int n, UiComponent component) {
                // A new clone gets the same enabled state as an existing one, derived only from
                // its index.
                updateComponentState(n, component);
            }

            @Override
            public void updateComponentState(int n, UiComponent component) {
                ((JComponent) component).setEnabled(n == nCurrentPicture);
                ((JComponent) component).repaint();
            }

            @Override
            public void pageFlip(PageFlipEvent e) {
                nCurrentPicture = e.getNewPage();
                // Code 2 rather than 1, since the number of clones stays the same and only their
                // enabled states change.
                fireModelChanged(2);
            }
        }
        private ShopItemModel itemModel;

        public PicturesModel(ShopItemModel itemModel) {
            this.itemModel = itemModel;

            itemModel.addModelDataListener(this);
        }

        /**
         * Nothing to prefetch; each picture is fetched in prepareComponent.
         */
        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {
        }

        @Override
        public int getTotalItems() {
            if(itemModel.getItemDetails() == null){
                return 0;
            }
            return itemModel.getItemDetails().getPictures();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            UiLabel c = (UiLabel)component;
            // Medium resolution for the page view; the zoom dialog fetches high resolution
            // instead.
            c.setImageIcon(itemModel.shop.getItemPicture(itemModel.getItemDetails(), nItem, ShopManager.PictureResolution.medium));
            // The index is kept as the action command so actionPerformed knows which picture was
            // clicked.
            c.setActionCommand(Integer.toString(nItem));
            c.addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Loads every picture of the item at high resolution on each click, so the dialog can
            // page through all of them.
            List<BufferedImage> pictures = new ArrayList<>();
            for (int i = 0; i < itemModel.getItemDetails().getPictures(); i++) {
                pictures.add(itemModel.shop.getItemPicture(itemModel.itemDetails, i, ShopManager.PictureResolution.high));
            }
            // Opens at the clicked picture, e.g. a click on the label with command "2" starts at
            // the third picture.
            new PictureZoomDialog(pictures, Integer.parseInt(e.getActionCommand())).showModal();
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if ((e.getWhatChanged() & 1) != 0) {
                fireModelChanged(1);
            }
        }
    }

    /**
     * Pages through items recommended alongside the current one, holding only the window fetched
     * last.
     */
    public static class RecommendationsModel extends DefaultFlipModel implements ModelDataListener {

        private ShopItemModel itemModel;
        private List<DtoShopItem> sideItems = new ArrayList<>();
        /**
         * Index of the first entry in sideItems within the full recommendation list.
         */
        private int itemOffset;

        public RecommendationsModel(ShopItemModel itemModel) {
            this.itemModel = itemModel;
            
            itemModel.addModelDataListener(this);
        }

        @Override
        public void preFetchPage(int nItemFrom, int nItemTo) {
            // Cleared first so that with no current item every panel falls outside the window and
            // is hidden.
            sideItems.clear();
            if(itemModel.getItemDetails() == null){
                return;
            }
            
            // The range is inclusive: a request for items 4 to 7 fetches 4 items and sets the
            // offset to 4.
            sideItems.addAll(itemModel.shop.getSideItems(itemModel.getItemDetails(), nItemFrom, nItemTo - nItemFrom + 1));
            itemOffset = nItemFrom;
        }

        @Override
        public int getTotalItems() {
            if(itemModel.getItemDetails() == null){
                return 0;
            }
            
            return itemModel.shop.getSideItemsCount(itemModel.getItemDetails());
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            UiCompositePanel panel = (UiCompositePanel) component;
            // Panels whose index is outside the fetched window are hidden; with offset 4 and 4
            // items, index 6 maps to sideItems entry 2 and index 9 is hidden.
            if (nItem < itemOffset || nItem - itemOffset >= sideItems.size()) {
                panel.setVisible(false);
                return;
            }
            panel.setVisible(true);
            DtoShopItem item = sideItems.get(nItem - itemOffset);
            NumberFormat intFormat = NumberFormat.getIntegerInstance();
            NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
            // Each side item is formatted in its own currency, which may differ from the current
            // item's.
            priceFormat.setCurrency(Currency.getInstance(item.getCurrency()));

            UiLabel picture = (UiLabel)panel.getById("sideItem.picture");
            picture.setImageIcon(itemModel.shop.getItemPicture(item, ShopManager.PictureResolution.low));
            UiLabel pros = (UiLabel)panel.getById("sideItem.votes.pros");
            pros.setText(intFormat.format(item.getVotesPros()));
            UiLabel cons = (UiLabel)panel.getById("sideItem.votes.cons");
            cons.setText(intFormat.format(item.getVotesCons()));
            UiLabel buyers = (UiLabel)panel.getById("sideItem.buyers");
            buyers.setText(TextResources.getString("captions.shop.buyers_cnt", item.getBuyers()));
            UiLabel name = (UiLabel)panel.getById("sideItem.name");
            name.setText(item.getName());
            UiLabel price = (UiLabel)panel.getById("sideItem.price");
            price.setText(priceFormat.format(item.getPrice()));

            // Panels are reused for different items, so the click listener left by an item shown
            // here earlier is removed from the picture and the name before the new one is attached.
            for (ActionListener l : new ArrayList<>(picture.getActionListeners())) {
                picture.removeActionListener(l);
            }

            for (ActionListener l : new ArrayList<>(name.getActionListeners())) {
                name.removeActionListener(l);
            }

            // Captures this side item; full details are fetched by offer id only at click time,
            // then the shop item screen opens with them.
            ActionListener clickListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.shopItem, new ShopItemContext(itemModel.shop.getItemDetails(item.getOfferId())));
                }
            };

            picture.addActionListener(clickListener);
            name.addActionListener(clickListener);

            // Relayout after label texts change length.
            panel.revalidate();
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // Also reacts to quantity-only changes, since bit 4 is set by both setters.
            if((e.getWhatChanged() & 4) != 0){
                fireModelChanged(1);
            }
        }
    }

    /**
     * Renders the item's parameters as HTML, one bold name per line with an optional unit in
     * brackets.
     */
    public static class ParamsModel extends DefaultUiModel implements HtmlModel, ModelDataListener {

        private ShopItemModel model;

        public ParamsModel(ShopItemModel model) {
            this.model = model;

            model.addModelDataListener(this);
        }

        @Override
        public String getHtml() {
            if (model.itemDetails == null) {
                return "";
            }

            StringBuilder result = new StringBuilder();
            for (DtoShopItemParamValues p : model.itemDetails.getParamValues()) {
                // E.g. name "Weight", unit "kg", value 2 yields "<b>Weight</b> (kg): 2<br>"; an
                // empty or null unit drops the brackets.
                result.append("<b>");
                result.append(p.getName());
                result.append("</b> ");
                if (p.getUnit() != null && !p.getUnit().isEmpty()) {
                    result.append("(");
                    result.append(p.getUnit());
                    result.append(")");
                }
                result.append(": ");
                result.append(p.getValue());
                result.append("<br>");
            }
            return result.toString();
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if ((e.getWhatChanged() & 1) != 0) {
                fireModelChanged(1);
            }
        }
    }

    /**
     * Renders the item description as a justified HTML paragraph.
     */
    public static class DescriptionModel extends DefaultUiModel implements HtmlModel, ModelDataListener {

        private ShopItemModel model;

        public DescriptionModel(ShopItemModel model) {
            this.model = model;

            model.addModelDataListener(this);
        }

        @Override
        public String getHtml() {
            if (model.itemDetails == null) {
                return "";
            }

            // A null description is replaced by localized fallback text, which is not wrapped in
            // the paragraph tag.
            return model.itemDetails.getDescription() == null ? TextResources.getString("text.shop.no_description") : "<p align=\"justify\">" + model.itemDetails.getDescription() + "</p>";
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if ((e.getWhatChanged() & 1) != 0) {
                fireModelChanged(1);
            }
        }
    }

    /**
     * Builds HTML giving the item's conditions, then a delivery section and a pickup section.
     */
    public static class DeliveryModel extends DefaultUiModel implements HtmlModel, ModelDataListener {

        private ShopItemModel model;

        public DeliveryModel(ShopItemModel model) {
            this.model = model;

            model.addModelDataListener(this);
        }

        @Override
        public String getHtml() {
            if (model.itemDetails == null) {
                return "";
            }

            NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
            priceFormat.setCurrency(Currency.getInstance(model.itemDetails.getCurrency()));

            StringBuilder sDelivery = new StringBuilder();
            // Conditions come first and only when non-empty, followed by a line break.
            if (model.itemDetails.getConditions() != null && !model.itemDetails.getConditions().isEmpty()) {
                sDelivery.append(model.itemDetails.getConditions());
                sDelivery.append("<br>");
            }
            sDelivery.append("<h2>");
            sDelivery.append(TextResources.getString("captions.shop.delivery"));
            sDelivery.append("</h2>");
            if (model.itemDetails.isDelivery()) {
                // When delivery is offered, a null local cost means free local delivery; otherwise
                // the cost is shown in the item's currency.
                if (model.itemDetails.getLocalDeliveryCost() == null) {
                    sDelivery.append(TextResources.getString("text.shop.free_local_delivery"));
                } else {
                    sDelivery.append(TextResources.getString("text.shop.local_delivery_price", priceFormat.format(model.itemDetails.getLocalDeliveryCost())));
                }
            } else {
                sDelivery.append(TextResources.getString("text.shop.no_delivery"));
            }
            sDelivery.append("<h2>");
            sDelivery.append(TextResources.getString("captions.shop.pickup"));
            sDelivery.append("</h2>");
            // Pickup is shown as a localized yes or no text chosen by isPickup.
            sDelivery.append(TextResources.getString(model.itemDetails.isPickup() ? "text.shop.yes_pickup" : "text.shop.no_pickup"));

            return sDelivery.toString();
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if ((e.getWhatChanged() & 1) != 0) {
                fireModelChanged(1);
            }
        }
    }
}
