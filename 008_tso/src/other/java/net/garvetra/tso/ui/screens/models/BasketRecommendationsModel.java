/*
 * Suggests shop items related to what is in the basket and renders them in a scrollable list. The
 * model listens to the basket model. On a matching change it rebuilds the suggestion list from the
 * side items of each shop item and fires its own change so the list redraws. Clicking an item's
 * image opens that item's screen, while the add button puts one unit into the basket. Narrow fills
 * a smaller layout with only image, name and price.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;

public class BasketRecommendationsModel extends DefaultScrollableModel implements ModelDataListener, ActionListener
{
    protected BasketModel basketModel;
    protected ShopManager shopManager;
    /**
     * Null until the first getTotalItems call; after that, only basket changes rebuild it.
     */
    protected List<DtoShopItem> items;
    protected ScreenNavigator screenNavigator;
    private ActionListener addToBasketAction;

    public BasketRecommendationsModel(BasketModel basketModel)
    {
        this.basketModel = basketModel;
        shopManager = Main.findService(ShopManager.class);
        screenNavigator = Main.findService(ScreenNavigator.class);
        basketModel.addModelDataListener(this);
        // Kept apart from this model's own actionPerformed, so the image opens details while the
        // button adds to the basket; both read the offer id set as the action command.
        addToBasketAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Fetches full details by offer id and adds a quantity of 1.
                BasketRecommendationsModel.this.basketModel.addItem(shopManager.getItemDetails(e.getActionCommand()), 1);
            }
        };
    }

    public int getTotalItems() {
        if (items == null) {
            updateItems();
        }
        return items.size();
    }

    private void updateItems()
    {
        // Basket entries that are not shop items contribute nothing, and a side item shared by two
        // basket items appears twice.
        items = new ArrayList<DtoShopItem>();
        for (BasketModel.BasketItem i : basketModel.getItems()) {
            if (i instanceof BasketModel.ShopBasketItem) {
                items.addAll(shopManager.getSideItems(((BasketModel.ShopBasketItem) i).getShopItem(), 0, 10));
            }
            // The limit is checked only after a whole batch is appended, so the list can end above
            // 30; for example 28 items plus a batch of 5 gives 33 and stops the loop.
            if (items.size() > 30) {
                break;
            }
        }
    }

    public void modelDataChanged(ModelChangedEvent e)
    {
        // Only the lowest bit of the change mask triggers a rebuild; other changes are ignored.
        if ((e.getWhatChanged() & 1) != 0) {
            updateItems();
            fireModelChanged(1);
        }
    }

    public void prepareComponent(int nItem, UiComponent component)
    {
        // Indexes the cached list, so getTotalItems must have run since the list was last rebuilt.
        DtoShopItem shopItem = items.get(nItem);

        TsoPanel panel = (TsoPanel) component;
        UiLabel labelIcon = ((UiLabel)panel.getById("label.itemImage"));
        labelIcon.setImageIcon(shopManager.getItemPicture(shopItem, ShopManager.PictureResolution.low));
        ((UiLabel)panel.getById("label.itemName")).setText(shopItem.getName());
        ((UiLabel)panel.getById("label.itemBuyers")).setText(
                TextResources.getString("captions.shop.buyers_cnt", shopItem.getBuyers()));

        NumberFormat countFormat = NumberFormat.getIntegerInstance();
        ((UiLabel)panel.getById("label.votes.pros")).setText(countFormat.format(shopItem.getVotesPros()));
        ((UiLabel)panel.getById("label.votes.cons")).setText(countFormat.format(shopItem.getVotesCons()));

        NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
        // The currency code comes from the item, while the number style follows the default
        // locale.
        priceFormat.setCurrency(Currency.getInstance(shopItem.getCurrency()));

        // BigDecimal.compareTo ignores scale, so 10.0 and 10.00 count as the same price here.
        if (shopItem.getOldPrice() != null && shopItem.getPrice().compareTo(shopItem.getOldPrice()) != 0) {
            // This is price minus old price, so a drop from 100 to 90 shows as -10 in the item's
            // currency.
            BigDecimal discount = shopItem.getPrice().subtract(shopItem.getOldPrice());
            ((UiLabel) panel.getById("label.discount")).setText(TextResources.getString("captions.shop.discount",
                    priceFormat.format(discount)));
            panel.getById("label.discount").setVisible(true);
            panel.getById("label.discount").revalidate();
        } else {
            // Hidden when there is no old price or the price is equal to it.
            panel.getById("label.discount").setVisible(false);
        }
        ((UiLabel)panel.getById("label.price")).setText(priceFormat.format(shopItem.getPrice()));

        // The offer id is what actionPerformed and the add listener use to fetch the item again.
        labelIcon.setActionCommand(shopItem.getOfferId());
        labelIcon.addActionListener(this);
        UiButton btnAdd = (UiButton)panel.getById("btn.toBasket");
        btnAdd.addActionListener(addToBasketAction);
        btnAdd.setActionCommand(shopItem.getOfferId());
    }

    public void updateComponentState(int nItem, UiComponent component) {}

    public void actionPerformed(ActionEvent e) {
        // Item details are fetched again on each click rather than taken from the list.
        screenNavigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(shopManager.getItemDetails(e.getActionCommand())));
    }

    /**
     * Only the image is wired here; clicking it still opens the item screen through the inherited
     * actionPerformed.
     */
    public static class Narrow extends BasketRecommendationsModel
    {
        public Narrow(BasketModel basketModel) {
            super(basketModel);
            this.basketModel = basketModel;
            shopManager = Main.findService(ShopManager.class);
            screenNavigator = Main.findService(ScreenNavigator.class);
            basketModel.addModelDataListener(this);
        }

        public void prepareComponent(int nItem, UiComponent component)
        {
            TsoPanel panel = (TsoPanel) component;
            DtoShopItem item = items.get(nItem);
            UiLabel labelIcon = ((UiLabel)panel.getById("label.itemImage"));
            labelIcon.setImageIcon(shopManager.getItemPicture(item, ShopManager.PictureResolution.low));
            ((UiLabel)panel.getById("label.itemName")).setText(item.getName());
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            fmt.setCurrency(Currency.getInstance(item.getCurrency()));
            ((UiLabel)panel.getById("label.itemPrice")).setText(fmt.format(item.getPrice()));
            labelIcon.setActionCommand(item.getOfferId());
            labelIcon.addActionListener(this);
        }
    }
}
