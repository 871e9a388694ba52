/*
 * Binds the basket's items to a scrollable list of row panels. For each index it fills a row with
 * the item's picture, title, weight, price and quantity, and wires the row's plus, minus, delete
 * and topping controls back to BasketModel. It registers itself as a listener on the basket and
 * forwards every change it receives, so the list redraws when the basket changes. Shop, custom and
 * payment items each get their own filling step. The nested EmptyCartWelcomeMsgModel covers the
 * opposite case, showing a welcome message only while the basket is empty.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.SoftDrinksManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.AddExtraToppingDialog;
import net.garvetra.tso.ui.screens.dialogs.InputWeightDialog;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.CustomBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.PayBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.ui.utils.UiUtils;

public class BasketItemsListModel extends DefaultScrollableModel implements ModelDataListener, ActionListener,
		UiVisibilityModel {

	/**
	 * Component ids looked up inside each row panel; getById is used for parts every row must
	 * have, getByIdWithNull for optional ones.
	 */
	private static final String LABEL_QUANTITY = "label.quantity";
	private static final String PANEL_DISCOUNT = "panel.discount";
	private static final String LABEL_DELETE_ITEM = "label.delete.item";
	private static final String LABEL_ADD_ITEM = "label.add.item";
	private static final String LABEL_MINUS_ITEM = "label.minus.item";
	private static final String LABEL_PRICE = "label.price";
	private static final String LABEL_ITEM_WEIGHT = "label.item.weight";
	private static final String LABEL_ITEM_TITLE = "label.item.title";
	private static final String LABEL_ITEM_PHOTO = "label.item.photo";

	/**
	 * Services are resolved once from Main in the constructor and shared by every row this model
	 * prepares.
	 */
	protected BasketModel basketModel;
	protected ShopManager shopManager;
	protected ContentManager contentManager;
	protected ScreenNavigator screenNavigator;
	protected PosConfiguration config;
	protected CoffeeMaker coffeeMachine;
	protected SoftDrinksManager softDrinks;

	/**
	 * Instantiates a new basket items list model.
	 *
	 * @param basketModel
	 *          the cart model
	 */
	public BasketItemsListModel(BasketModel basketModel) {
		this.basketModel = basketModel;
		// Registering here means any basket change reaches modelDataChanged and is re-fired to the
		// list view.
		basketModel.addModelDataListener(this);
		shopManager = Main.findService(ShopManager.class);
		contentManager = Main.findService(ContentManager.class);
		screenNavigator = Main.findService(ScreenNavigator.class);
		config = Main.findService(PosConfiguration.class);
		coffeeMachine = Main.findService(CoffeeMaker.class);
		softDrinks = Main.findService(SoftDrinksManager.class);
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Passes the same change bitmask through unchanged, so the view sees exactly what the
		// basket reported.
		fireModelChanged(e.getWhatChanged());
	}

	@Override
	public int getTotalItems() {
		// The row count is read live from the basket, so it tracks additions and deletions without
		// a cached copy.
		return basketModel.getItems().size();
	}

	/**
	 * Returns true without asking when no basket discount is set or its value is null. Otherwise
	 * it shows a yes/no warning and returns true only for yes. Only the minus action calls it,
	 * before lowering a quantity above one.
	 */
	protected boolean askToClearBasketDiscount() {
		boolean proceed;
		// check if we don't allow decrease amount with applied discount
		if (basketModel.getBasketDiscount() != null && basketModel.getBasketDiscount().getValue() != null) {
			proceed = MessageBox.show(TextResources.getString("captions.warn"), TextResources.getString("msg.discount.decrease_items"),
					BoxButton.getBtnYes(), BoxButton.getBtnNo()) == BoxButton.BoxButtonType.yes;
		} else {
			proceed = true;
		}
		return proceed;
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		// nItem indexes straight into the basket's item list and must be below getTotalItems().
		AbstractShopBasketItem item = basketModel.getItems().get(nItem);
		TsoPanel panel = (TsoPanel) component;
		// item picture
		UiLabel labelPicture = (UiLabel) panel.getById(LABEL_ITEM_PHOTO);
		// item title
		UiLabel labelTitle = (UiLabel) panel.getById(LABEL_ITEM_TITLE);
		// item weight
		UiLabel labelWeight = (UiLabel) panel.getById(LABEL_ITEM_WEIGHT);
		// total price
		UiLabel labelTotalPrice = (UiLabel) panel.getById(LABEL_PRICE);
		// minus
		UiButton labelMinus = (UiButton) panel.getById(LABEL_MINUS_ITEM);
		// plus
		UiButton labelPlus = (UiButton) panel.getById(LABEL_ADD_ITEM);

		// The delete control is optional in the row layout, so it is wired only when present.
		UiLabel labelDelete = (UiLabel) panel.getByIdWithNull(LABEL_DELETE_ITEM);
		if (labelDelete != null) {
			labelDelete.addActionListener(e -> basketModel.deleteItem(item));
		}

		// if only coffee in cart set plus/minus disabled
		// if food item is marked - also disable changes
		if ((config.isOnlyOneCoffeeInCart() && coffeeMachine.isCoffee(item.getShopItem()))
				|| (config.isOnlyOneDrinkInCart() && softDrinks.isSoftDrink(item.getShopItem())) || item.getShopItem().isMarked()) {
			// Quantity is locked for a coffee when the one-coffee rule is on, for a soft drink
			// when the one-drink rule is on, and for any marked item. For example, with the
			// one-coffee rule on, a coffee row gets both buttons disabled.
			labelMinus.setEnabled(false);
			labelPlus.setEnabled(false);
		} else {
			setActionForQntyMinus(item, labelMinus);
			setActionForQntyPlus(item, labelPlus);
		}

		// Chooses the filling step by the item's runtime type. A type matching none of the three
		// keeps only the shared button and topping wiring.
		if (item instanceof ShopBasketItem) {
			processShopBasketItem(item, panel, labelPicture, labelTitle, labelWeight);
		} else if (item instanceof CustomBasketItem) {
			processCustomBasketItem(item, panel, labelPicture, labelTitle);
		} else if (item instanceof PayBasketItem) {
			processPayBasketItem(item, labelPicture, labelTitle, labelTotalPrice);
		}

		// Runs for every item type, after the type-specific step.
		processToppingPanel(item, panel);

		((UiCompositePanel) component).revalidateRecursive();
	}

	private void processToppingPanel(AbstractShopBasketItem item, TsoPanel panel) {
		// Rows without an add-topping panel skip topping handling entirely.
		TsoPanel panelAddTopping = (TsoPanel) panel.getByIdWithNull("panel.add.toping");
		if (panelAddTopping != null) {
			// add listener to add topping
			UiUtils.setActionForControls(panelAddTopping, e -> {
				// The shared SkuShopItemModel is loaded with this item's details and quantity and
				// notified before the topping dialog opens.
				SkuShopItemModel sim = Models.findModel(SkuShopItemModel.class);
				sim.itemDetails = item.getShopItem();
				sim.quantity = item.getQuantity();
				sim.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				new AddExtraToppingDialog(item).showModal();
				// After the modal dialog returns, the row's price and topping list are refreshed.
				// CHANGED_ALL is then fired on the basket so other listeners recompute as well.
				updatePriceAndQuantity(item, panel);
				updateToppingsPanel(panel, item);
				basketModel.fireModelChanged(ModelChangedEvent.CHANGED_ALL);
			}, "");
			updateToppingsPanel(panel, item);
		}
	}

	private void processPayBasketItem(AbstractShopBasketItem item, UiLabel labelPicture, UiLabel labelTitle,
			UiLabel labelTotalPrice) {
		PayBasketItem payItem = (PayBasketItem) item;
		// The picture is looked up among provider content by the provider id turned into a string.
		labelPicture.setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(payItem.getProvider().getId())));
		labelTitle.setText(TextResources.getPaysString(payItem.getProvider().getFullNameStringKey()));
		NumberFormat priceFormat = CurrencyManager.getPriceFormater(payItem.getCurrency());
		// The label shows the payment amount as entered, with no quantity multiplication.
		labelTotalPrice.setText(priceFormat.format(payItem.getAmount()));

		StringBuilder fieldValues = new StringBuilder();

		if (payItem.getFields() != null) {
			for (Map.Entry<XmlProviderField, String> e : payItem.getFields().entrySet()) {
				if (e.getKey().getFieldType() == FieldType.amount) {
					// amount is showed by price already
					continue;
				}
				fieldValues.append(TextResources.getPaysString(e.getKey().getNameStringKey())).append(": ");
				if (e.getKey().getFieldType() == FieldType.select) {
					fieldValues.append(TextResources.getPaysString(e.getKey().getOption(e.getValue()).getTitleStringKey()));
				} else {
					fieldValues.append(e.getValue());
				}
				fieldValues.append("\n");
			}
		}

	}

	/**
	 * Custom items have no picture, so the photo label is hidden; title, price and quantity are
	 * still filled.
	 */
	private void processCustomBasketItem(AbstractShopBasketItem item, TsoPanel panel, UiLabel labelPicture, UiLabel labelTitle) {
		CustomBasketItem customItem = (CustomBasketItem) item;
		labelPicture.setVisible(false);
		labelTitle.setText(customItem.getName());
		updatePriceAndQuantity(item, panel);
	}

	private void processShopBasketItem(AbstractShopBasketItem item, TsoPanel panel, UiLabel labelPicture, UiLabel labelTitle,
			UiLabel labelWeight) {
		ShopBasketItem basketItem = (ShopBasketItem) item;

		labelTitle.setText(basketItem.getName());
		// A weight of zero or less, or missing details, hides the weight label.
		if (basketItem.getItemDetails() == null || basketItem.getItemDetails().getWeight() <= 0) {
			labelWeight.setVisible(false);
		} else {
			// Three decimals with grouping in the default locale, plus a trailing space before the
			// unit name. For example, 1234.5 becomes "1,234.500 " in an English locale.
			String formattedWeigt = String.format("%,.3f ", basketItem.getItemDetails().getWeight());
			labelWeight.setText(formattedWeigt + TextResources.getServerString(basketItem.getItemDetails().getWeightName()));
		}

		// On a small vertical display the picture is hidden to save space.
		if (!UiResources.getInstance().isDisplayVerticalSmall()) {
			labelPicture.setImageIcon(shopManager.getItemPicture(basketItem.getOfferId()));
		} else {
			labelPicture.setVisible(false);
		}
		updatePriceAndQuantity(item, panel);
	}

	protected void setActionForQntyPlus(AbstractShopBasketItem item, UiButton btnPlus) {
		btnPlus.addActionListener(e -> {
			// An item whose amount compares equal to zero ignores the button, whatever its scale
			// (0 and 0.00 both match).
			if (item.getAmount().compareTo(BigDecimal.ZERO) == 0) {
				// zero-priced items are not adjustable
				return;
			}
			BigDecimal quantity = basketModel.getItemQuantity(item);
			// Weighed items, or accounts that type counts, get a dialog that returns the new
			// quantity. Others add one, capped at 100.
			if (item.getShopItem().isWeight() || config.getAccount().isUseTypingForCount()) {
				basketModel.setItemQuantity(item,
						new InputWeightDialog(quantity + "", item.getShopItem().isWeight()).showModal());
			} else {
				// intValue drops any fraction before adding. For example, 2 becomes 3, 2.5 also
				// becomes 3, and 100 stays 100.
				basketModel.setItemQuantity(item, new BigDecimal(Math.min(quantity.intValue() + 1, 100)));
			}
		});
	}

	protected void setActionForQntyMinus(AbstractShopBasketItem item, UiButton btnMinus) {
		btnMinus.addActionListener(e -> {
			if (item.getAmount().compareTo(BigDecimal.ZERO) == 0) {
				// zero-priced items are not adjustable
				return;
			}
			BigDecimal quantity = basketModel.getItemQuantity(item);
			// Above one, the quantity is lowered, after the discount warning if a discount is set.
			// At one or below, the item is removed outright with no prompt. For example, 2 becomes
			// 1, and a further press on 1 deletes the row.
			if (quantity.compareTo(BigDecimal.ONE) > 0) {
				if (!askToClearBasketDiscount()) {
					return;
				}
				if (item.getShopItem().isWeight() || config.getAccount().isUseTypingForCount()) {
					basketModel.setItemQuantity(item,
							new InputWeightDialog(quantity + "", item.getShopItem().isWeight()).showModal());
				} else {
					basketModel.setItemQuantity(item, quantity.subtract(BigDecimal.ONE));
				}
			} else {
				basketModel.deleteItem(item);
			}
		});
	}

	/**
	 * The discount panel is always hidden here, so the row never shows per-item discounts.
	 */
	protected void updatePriceAndQuantity(AbstractShopBasketItem item, TsoPanel panel) {

		// hide all discounts
		TsoPanel discountPanel = (TsoPanel) panel.getById(PANEL_DISCOUNT);
		discountPanel.setVisible(false);

		NumberFormat priceFormat = CurrencyManager.getPriceFormater(item.getCurrency());
		UiLabel labelPrice = (UiLabel) panel.getById(LABEL_PRICE);
		BigDecimal quantity = item.getQuantity();
		((UiLabel) panel.getById(LABEL_QUANTITY)).setText(quantity + "");

		// The line total is the unit amount times the quantity. For example, 2.50 × 3 gives 7.50,
		// formatted in the item's currency.
		labelPrice.setText(priceFormat.format(item.getAmount().multiply(quantity)));
		labelPrice.revalidate();
	}

	private void updateToppingsPanel(TsoPanel panel, AbstractShopBasketItem item) {
		TsoPanel panelAddedToppings = (TsoPanel) panel.getByIdWithNull("panel.added.toppings");
		Main.logger.debug("Check panelAddedToppings existing {}" + panelAddedToppings);
		if (panelAddedToppings != null) {

			// do not show toppings at all if all are disabled
			TsoPanel scroller = (TsoPanel) panel.getById("scroller.added.toppings");
			// The added-toppings scroller is shown only when at least one nested product is both
			// quantity-changeable and selected.
			scroller.setVisible(item.getNestedProducts().stream().filter(nsi -> nsi.isQuantityChange && nsi.isSelected).count() > 0);

			// The list is cleared before rebuilding, so repeated calls from the topping dialog do
			// not duplicate rows.
			panelAddedToppings.removeAll();

			TsoPanel panelAddExtraTopping = (TsoPanel) panel.getById("panel.add.toping");
			if (panelAddExtraTopping != null) {
				// The add-topping entry is offered when any nested product is quantity-changeable,
				// selected or not.
				panelAddExtraTopping.setVisible(item.getNestedProducts().stream().filter(nsi -> nsi.isQuantityChange).count() > 0);
			}

			item.getNestedProducts().stream().filter(nsi -> nsi.isQuantityChange && nsi.isSelected).forEach(nestedItem -> {
				TsoPanel panelAddedItem = new TsoPanel(UiResources.getPanel("nested.item"));
				((UiLabel) panelAddedItem.getById("label.item.name")).setText(nestedItem.name);
				UiToggleButton toggleCheckUsIt = (UiToggleButton) panelAddedItem.getById("check.use.it");
				toggleCheckUsIt.setSelected(true);
				// Clicking re-selects the toggle, so the checkbox always stays checked in this
				// list.
				toggleCheckUsIt.addActionListener(e -> {
					toggleCheckUsIt.setSelected(true);
				});
				panelAddedToppings.add(panelAddedItem, "wrap, grow, push");
			});
		}
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
		// An index equal to the item count has no basket item, so get would throw; the call is
		// ignored.
		if (basketModel.getItems().size() == nItem) {
			return;
		}
		// Only price and quantity are refreshed here; pictures, titles and listeners are left as
		// prepareComponent set them.
		updatePriceAndQuantity(basketModel.getItems().get(nItem), (TsoPanel) component);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// opens item details
		screenNavigator.navigateTo(TsoScreen.shopItem,
				new ShopItemContext(shopManager.getItemDetails(e.getActionCommand())));
	}

	@Override
	public boolean isVisible() {
		// The list is hidden while the basket is empty.
		return getTotalItems() > 0;
	}

	public static class EmptyCartWelcomeMsgModel extends DefaultUiModel implements UiVisibilityModel, ModelDataListener {
		private BasketModel model;
		@UiAutowire
		PosConfiguration config;

		public EmptyCartWelcomeMsgModel(BasketModel model) {
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public boolean isVisible() {
			// Shown only when the basket is empty and the configuration enables either the bottom
			// basket layout or the basket scenario.
			return model.getItems().isEmpty() && (config.isBasketBottom() || config.isBasketScenario());
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

	}

}
