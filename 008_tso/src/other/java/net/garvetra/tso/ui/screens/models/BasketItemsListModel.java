/*
 * Adapts the basket's item list to a scrollable list model: it fills one row component per basket
 * entry and wires the row's buttons back into the basket. It registers itself as a listener on the
 * basket model and passes each change on as its own model change, so list views refresh when items
 * or quantities change. prepareComponent sets up a row's text, images and listeners, while
 * updateComponentState only refreshes a shop row's price, quantity and discount through
 * updatePriceAndQuantity. Clicking a shop item's image opens that item's details screen, using the
 * offer id stored as the label's action command. The nested Narrow variant fills a compact row
 * with name, image and total amount.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.DiscountContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;

/**
 * Row indexes passed to prepareComponent and updateComponentState refer to positions in
 * basketModel.getItems(), which getTotalItems also counts.
 */
public class BasketItemsListModel extends DefaultScrollableModel implements ModelDataListener, ActionListener {
	protected BasketModel basketModel;
	protected ShopManager shopManager;
	protected ContentManager contentManager;
	protected ScreenNavigator screenNavigator;
    private PosConfiguration config;
	
	/**
	 * Services are looked up once from Main when the model is built. Registering as a basket
	 * listener here makes basket edits reach this model's listeners from the start.
	 */
	public BasketItemsListModel(BasketModel basketModel) {
		this.basketModel = basketModel;
        this.shopManager = Main.findService(ShopManager.class);
        this.contentManager = Main.findService(ContentManager.class);
        this.screenNavigator = Main.findService(ScreenNavigator.class);
        config = Main.findService(PosConfiguration.class);
        basketModel.addModelDataListener(this);
    }
	
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Passes on the same what-changed value, so listeners of this list see the same change
		// kind the basket reported.
		fireModelChanged(e.getWhatChanged());
	}

	@Override
	public int getTotalItems() {
		return basketModel.getItems().size();
	}

    /**
     * Returns true without prompting when there is no basket discount or its value is null.
     * Otherwise it shows a yes/no box and returns true only for yes; callers treat false as "abort
     * the change".
     */
    private boolean askToClearBasketDiscount() {
        if (basketModel.getBasketDiscount() != null && basketModel.getBasketDiscount().getValue() != null)
            return (MessageBox.show(TextResources.getString("captions.warn"), TextResources.getString("msg.discount.decrease_items"), BoxButton.yes, BoxButton.no) == BoxButton.yes);
        else
            return true;
    }
	
	@Override
	public void prepareComponent(final int nItem, final UiComponent component) {
        final BasketModel.BasketItem item = basketModel.getItems().get(nItem);

        if (item instanceof BasketModel.AbstractShopBasketItem) {
            TsoPanel panel = (TsoPanel)((TsoPanel)component).getById("content.shopItem");
            ((TsoPanel)component).getById("content.payItem").setVisible(false);

            UiLabel labelIcon = (UiLabel)((TsoPanel)component).getById("label.itemImage");

            ((UiLabel)panel.getById("label.itemName")).setText(((BasketModel.AbstractShopBasketItem) item).getName());

            // Only ShopBasketItem rows show buyers, votes and a real picture; other shop kinds
            // hide these labels and the thumbs and show the null picture.
            if (item instanceof BasketModel.ShopBasketItem) {
                ((UiLabel)panel.getById("label.itemBuyers")).setText(TextResources.getString("captions.shop.buyers_cnt", ((BasketModel.ShopBasketItem) item).getBuyers()));
                NumberFormat countFormat = NumberFormat.getIntegerInstance();
                ((UiLabel)panel.getById("label.votes.pros")).setText(countFormat.format(((BasketModel.ShopBasketItem) item).getVotesPros()));
                ((UiLabel)panel.getById("label.votes.cons")).setText(countFormat.format(((BasketModel.ShopBasketItem) item).getVotesCons()));

                labelIcon.setImageIcon(shopManager.getItemPicture(((BasketModel.ShopBasketItem) item).getOfferId(), ShopManager.PictureResolution.low));

                // The offer id kept as action command is read back by this class's actionPerformed
                // to load the item details.
                labelIcon.setActionCommand(((BasketModel.ShopBasketItem) item).getOfferId());
                labelIcon.addActionListener(this);
            } else {
                ((UiLabel)panel.getById("label.votes.pros")).setVisible(false);
                ((UiLabel)panel.getById("label.votes.cons")).setVisible(false);
                labelIcon.setImageIcon(shopManager.getNullPicture());
                panel.getById("thumb.up").setVisible(false);
                panel.getById("thumb.down").setVisible(false);
                panel.getById("label.itemBuyers").setVisible(false);
            }

            // Shares formatting with updateComponentState, so the first fill and later refreshes
            // show the same price, quantity and discount text.
            updatePriceAndQuantity((BasketModel.AbstractShopBasketItem)item, panel);

            ((UiButton)panel.getById("btn.quantity.minus")).addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int quantity = basketModel.getItemQuantity((BasketModel.AbstractShopBasketItem) item);
                    // Quantity never drops below 1 here; at 1 the press does nothing and removal
                    // goes through label.delete. From 3, a press gives 2, but only after the user
                    // confirms when a basket discount is set.
                    if (quantity > 1) {
                        if (!askToClearBasketDiscount())
                            return;
                        basketModel.setItemQuantity((BasketModel.AbstractShopBasketItem) item, quantity - 1);
                    }
                }
            });

            ((UiButton)panel.getById("btn.quantity.plus")).addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int quantity = basketModel.getItemQuantity((BasketModel.AbstractShopBasketItem) item);
                    // Quantity is capped at 100: a press at 99 gives 100, a press at 100 is
                    // ignored. Raising it does not ask about the basket discount.
                    if (quantity < 100) {
                        basketModel.setItemQuantity((BasketModel.AbstractShopBasketItem) item, quantity + 1);
                    }
                }
            });

            ((UiLabel)panel.getById("label.delete")).addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Deleting a shop item skips the basket discount prompt, unlike deleting a pay
                    // item below.
                    basketModel.deleteItem(item);
                }
            });

            // Per-item discounts can be opened only in cashier run mode; in other modes the link
            // is hidden.
            if (config.getRunMode() == XmlRunMode.cashier) {
                ((UiLabel)panel.getById("label.set_discount")).addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        screenNavigator.navigateTo(TsoScreen.setDiscount, new DiscountContext((BasketModel.AbstractShopBasketItem)item));
                    }
                });
            } else {
                ((UiLabel)panel.getById("label.set_discount")).setVisible(false);
            }
        } else if (item instanceof BasketModel.PayBasketItem) {
            TsoPanel panel = (TsoPanel)((TsoPanel)component).getById("content.payItem");
            ((TsoPanel)component).getById("content.shopItem").setVisible(false);

            BasketModel.PayBasketItem payItem = (BasketModel.PayBasketItem) item;

            ((UiLabel)((TsoPanel)component).getById("label.itemImage")).setImageIcon(
                    contentManager.getContentImage(ContentManager.ContentType.providers,
                            Integer.toString(payItem.getProvider().getId())));
            ((UiLabel)panel.getById("label.itemName")).setText(TextResources.getPaysString(payItem.getProvider().getFullNameStringKey()));

            // The same formatter, set to the payment's currency, is reused for the commission text
            // below.
            NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
            priceFormat.setCurrency(payItem.getCurrency());

            ((UiLabel)panel.getById("label.payAmount")).setText(priceFormat.format(payItem.getAmount()));

            StringBuilder fieldValues = new StringBuilder();
            // When the field map is null, label.fieldValues keeps whatever text it already had.
            if (payItem.getFields() != null) {
                for (Map.Entry<XmlProviderField, String> e : payItem.getFields().entrySet()) {
                    // Amount fields are skipped because the amount already appears in
                    // label.payAmount.
                    if (e.getKey().getFieldType() == FieldType.amount)
                        continue;
                    fieldValues.append(TextResources.getPaysString(e.getKey().getNameStringKey()));
                    fieldValues.append(": ");
                    // Select fields show the localized title of the chosen option; all other
                    // fields show the raw value. Two text fields give "Name: value\nName2:
                    // value\n".
                    if (e.getKey().getFieldType() == FieldType.select)
                        fieldValues.append(TextResources.getPaysString(e.getKey().getOption(e.getValue())
                                .getTitleStringKey()));
                    else
                        fieldValues.append(e.getValue());
                    fieldValues.append("\n");
                }

                ((UiLabel)panel.getById("label.fieldValues")).setText(fieldValues.toString());
            }

            // The commission is computed in the payment's currency. Its text is always set, but
            // the label shows only when the commission is above zero.
            BigDecimal commission = basketModel.getPayCommission(payItem, payItem.getCurrency());
            UiLabel labelCommission = (UiLabel)panel.getById("label.payCommission");
            labelCommission.setVisible(commission.compareTo(BigDecimal.ZERO) > 0);
            labelCommission.setText(TextResources.getString("captions.commission_v", priceFormat.format(commission)));

            ((UiLabel)panel.getById("label.delete")).addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removing a payment also asks first when a basket discount is set.
                    if (!askToClearBasketDiscount())
                        return;
                    basketModel.deleteItem(item);
                }
            });

            ((UiCompositePanel)component).revalidateRecursive();
        }
    }

    /**
     * Writes the quantity and the line total (amount × quantity, e.g. 80 × 2 = 160) in the item's
     * currency. The discount label is shown only in cashier mode and only when the discount is
     * non-null and non-zero.
     */
    private void updatePriceAndQuantity(BasketModel.AbstractShopBasketItem item, TsoPanel panel) {
        NumberFormat countFormat = NumberFormat.getIntegerInstance();
        NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
        priceFormat.setCurrency(item.getCurrency());

        int quantity = item.getQuantity();

        if (config.getRunMode() == XmlRunMode.cashier) {
            BigDecimal discount = null;

            // A ShopBasketItem whose old price differs from its current amount takes its discount
            // from that price difference. All other items take it from
            // basketModel.calcItemDiscount.
            if (item instanceof BasketModel.ShopBasketItem && ((BasketModel.ShopBasketItem) item).getOldPrice() != null && ((BasketModel.ShopBasketItem) item).getAmount().compareTo(((BasketModel.ShopBasketItem) item).getOldPrice()) != 0) {
                // Amount 80, old price 100, quantity 2 gives (80 − 100) × 2 = −40, so the discount
                // is shown as a negative sum.
                discount = item.getAmount().subtract(((BasketModel.ShopBasketItem) item).getOldPrice()).multiply(new BigDecimal(quantity));
            } else {
                discount = basketModel.calcItemDiscount(item);
            }

            if (discount != null && discount.compareTo(BigDecimal.ZERO) != 0) {
                ((UiLabel)panel.getById("label.discount")).setText(TextResources.getString("captions.shop.discount", priceFormat.format(discount)));
                panel.getById("label.discount").setVisible(true);
                panel.getById("label.discount").revalidate();
            } else
                panel.getById("label.discount").setVisible(false);
        } else {
            panel.getById("label.discount").setVisible(false);
        }

        ((UiLabel)panel.getById("label.quantity")).setText(countFormat.format(quantity));
        ((UiLabel)panel.getById("label.price")).setText(priceFormat.format(item.getAmount().multiply(new BigDecimal(quantity))));

        panel.getById("label.price").revalidate();
	}

	@Override
	public void updateComponentState(final int nItem, final UiComponent component) {
		// Only shop rows are refreshed; pay rows keep the text prepareComponent wrote.
		BasketModel.BasketItem item = basketModel.getItems().get(nItem);

        if (item instanceof BasketModel.AbstractShopBasketItem) {
            updatePriceAndQuantity((BasketModel.AbstractShopBasketItem)item, (TsoPanel)component);
        }
	}

	// Item image clicked: the action command holds the offer id
	@Override
	public void actionPerformed(ActionEvent e) {
		// Loads the full item details by offer id from shopManager and opens the shop item screen
		// with them as its context.
		screenNavigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(shopManager.getItemDetails(e.getActionCommand())));
	}
	
	/**
	 * Compact row: the component itself is the panel, with no shop or pay subpanels, and shows
	 * only image, name and total amount.
	 */
	public static class Narrow extends BasketItemsListModel {

		public Narrow(BasketModel basketModel) {
			super(basketModel);
		}
		
		public void prepareComponent(final int nItem, final UiComponent component) {
			BasketModel.BasketItem  item = basketModel.getItems().get(nItem);

            TsoPanel panel = (TsoPanel)component;
            if (item instanceof BasketModel.AbstractShopBasketItem) {
                UiLabel labelIcon = (UiLabel)panel.getById("label.itemImage");

                ((UiLabel)panel.getById("label.itemName")).setText(((BasketModel.AbstractShopBasketItem) item).getName());
                NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
                priceFormat.setCurrency(item.getCurrency());
                ((UiLabel)panel.getById("label.amount")).setText(priceFormat.format(((BasketModel.AbstractShopBasketItem) item).getAmount().multiply(new BigDecimal(((BasketModel.AbstractShopBasketItem) item).getQuantity()))));

                if (item instanceof BasketModel.ShopBasketItem) {
                    // The offer id comes from the wrapped shop item and is read back by the
                    // inherited actionPerformed when the image is clicked.
                    labelIcon.setActionCommand(((BasketModel.ShopBasketItem) item).getShopItem().getOfferId());
                    labelIcon.addActionListener(this);
                    labelIcon.setImageIcon(shopManager.getItemPicture(((BasketModel.ShopBasketItem) item).getShopItem(), ShopManager.PictureResolution.low));
                } else {
                    labelIcon.setImageIcon(shopManager.getNullPicture());
                }
            } else if (item instanceof BasketModel.PayBasketItem) {
                BasketModel.PayBasketItem payItem = (BasketModel.PayBasketItem)item;
                ((UiLabel)panel.getById("label.itemImage")).setImageIcon(
                        contentManager.getContentImage(ContentManager.ContentType.providers,
                                Integer.toString(payItem.getProvider().getId())));
                ((UiLabel)panel.getById("label.itemName")).setText(TextResources.getPaysString(payItem.getProvider().getFullNameStringKey()));
                NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
                // The currency comes from the provider's currency code through
                // Currency.getInstance, which throws IllegalArgumentException for an unknown code.
                priceFormat.setCurrency(Currency.getInstance(payItem.getProvider().getCurrency()));
                ((UiLabel)panel.getById("label.amount")).setText(priceFormat.format(payItem.getAmount()));
            }

            panel.revalidate();
		}

		public void updateComponentState(final int nItem, final UiComponent component) {
			BasketModel.BasketItem  item = basketModel.getItems().get(nItem);
			
			// Only ShopBasketItem rows are refreshed. The amount is the shop item's price times
			// the basket quantity, e.g. 25 × 3 = 75, in the shop item's currency.
			if (item instanceof BasketModel.ShopBasketItem) {
				TsoPanel panel = (TsoPanel)component;
				DtoShopItem shopItem = ((BasketModel.ShopBasketItem)item).getShopItem();
	            NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
	            priceFormat.setCurrency(Currency.getInstance(shopItem.getCurrency()));
	            ((UiLabel)panel.getById("label.amount")).setText(priceFormat.format(shopItem.getPrice().multiply(new BigDecimal(((BasketModel.ShopBasketItem)item).getQuantity()))));
	            panel.revalidate();
			}
		}
	}
}
