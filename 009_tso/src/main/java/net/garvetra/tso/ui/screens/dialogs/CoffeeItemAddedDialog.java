/*
 * A reusable popup shown after a coffee or soft drink has gone into the basket. It shows the
 * drink's name, picture and price, and may offer a quantity stepper, an own-cup toggle, topping
 * rows, and Pay and Continue buttons. `getCoffeeItemAddedDialog` binds the drink to the single
 * shared instance and resets the dialog's state through `initData`. The button handlers update
 * `count` and the shared item and price models. `endModal` then updates the basket, deleting the
 * line when the dialog is closed or adding the extra drinks to it otherwise. `TopingModel` builds
 * the topping rows and tells the same price model when a topping quantity changes.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.border.Border;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.SoftDrinksManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.ShopItemModel;
import net.garvetra.tso.ui.screens.models.SkuShopItemModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;
import net.garvetra.tso.utils.BigDecimalUtils;

public class CoffeeItemAddedDialog extends UiPopupBox<Boolean> implements MouseInterceptor {

	private static final String PANEL_TOPINGS = "panel.topings";

	private static final String PANEL_QUANTITY = "panel.quantity";

	private static final String BTN_QUANTITY_PLUS = "btn.quantity.plus";

	private static final String BTN_QUANTITY_MINUS = "btn.quantity.minus";

	private static final String LABEL_QUANTITY = "label.quantity";

	private static final String ICON_CUP = "icon.cup";

	private static final String PANEL_YELLOW = "panel.yellow";

	private static final String LABEL_HAVE_CUP = "label.have.cup";

	private static final String LABEL_SETUP_CUP = "label.setup.cup";

	private static final String PANEL_USE_OWN_CUP = "panel.use.own.cup";

	private static final String BTN_CONTINUE = "btn.continue";

	private static final String BTN_PAY = "btn.pay";

	private static final String TBTN_HAVE_CUP = "tbtn.have.cup";

	private static final String LABEL_PRICE = "label.price";

	private static final String PANEL_CLOSE = "panel.close";

	private static final String LABEL_CLOSE = "label.close";

	private static final String LABEL_PICTURE = "label.picture";

	private static final String LABEL_NAME = "label.name";

	/**
	 * The drink being shown; replaced on every `getCoffeeItemAddedDialog` call and read by
	 * `initData`, the Pay handler and `endModal`.
	 */
	private DtoShopItemDetails shopItem;

	/**
	 * Services are looked up once, when the class loads, and shared by every use of the dialog.
	 */
	private static ShopManager shopManager = Main.findService(ShopManager.class);
	
	private static PosConfiguration config = Main.findService(PosConfiguration.class);

	private static CoffeeMaker coffeeMaker = Main.findService(CoffeeMaker.class);

	private static SoftDrinksManager drinkMan = Main.findService(SoftDrinksManager.class);

	private static ScreenNavigator navi = Main.findService(ScreenNavigator.class);

	private BasketModel basket;

	private SkuShopItemModel itemModel;

	private SkuShopItemModel.ItemPriceModel priceModel;

	/**
	 * Number of drinks chosen here, reset to 1 by `initData`; the minus button never takes it
	 * below 1, and `endModal` adds `count - 1` to the basket line.
	 */
	private int count = 1;

	/**
	 * Formats prices in the main currency; built once, when the class loads.
	 */
	private static NumberFormat formatter = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());

	/**
	 * The single instance; its constructor, and so every listener registration, runs only on the
	 * first request.
	 */
	private static CoffeeItemAddedDialog dialog;

	/**
	 * Creates the dialog on first use, then rebinds it to the new drink. `itemModel` is set to
	 * quantity one before `initData`, because `initData` may fire change events on that model.
	 */
	public static CoffeeItemAddedDialog getCoffeeItemAddedDialog(DtoShopItemDetails shopItem){
		if (dialog == null) {
			dialog = new CoffeeItemAddedDialog();
		}
		dialog.shopItem = shopItem;
		dialog.itemModel.setItemDetails(shopItem, BigDecimal.ONE);
		dialog.initData();
		return dialog;
	}

	private void initData() {
		((UiLabel) panel.getById(LABEL_NAME)).setText(shopItem.getName());

		((UiLabel) panel.getById(LABEL_PICTURE)).setImageIcon(shopManager.getItemPicture(shopItem));

		// Free items show an empty price instead of a formatted zero.
		if(!shopItem.isFree()) {
			((UiLabel)panel.getById(LABEL_PRICE)).setText(formatter.format(shopItem.getPrice()));
		} else {
			((UiLabel)panel.getById(LABEL_PRICE)).setText("");
		}

		// Each drink starts at one.
		count = 1;
		((UiLabel) panel.getById(LABEL_QUANTITY)).setText(""+count);
		// The stepper and Continue appear only for a coffee when the config allows several
		// coffees, or for a soft drink when it allows several drinks. A coffee under an
		// only-one-coffee rule gets neither.
		boolean several = coffeeMaker.isCoffee(shopItem) && !config.isOnlyOneCoffeeInCart()
			|| drinkMan.isSoftDrink(shopItem) && !config.isOnlyOneDrinkInCart();
		panel.getById(PANEL_QUANTITY).setVisible(several);
		panel.getById(BTN_CONTINUE).setVisible(several);

		// The topping panel is treated as optional in the layout; without it, no topping refresh
		// happens.
		TsoPanel panelTopings = (TsoPanel) panel.getByIdWithNull(PANEL_TOPINGS);
		if (panelTopings != null) {
			// Toppings show when the drink has a default SKU, or is a tech map with editable
			// components, and only when the window is not the small one.
			panelTopings.setVisible(
					(ShopItemSkusManager.getDefaultSku(shopItem) != null ||
							ShopManager.isShopItemIsTechMap(shopItem) && ShopManager.isShopItemHasEditableComps(shopItem)) &&
							!UiResources.getInstance().isSmallRpiWindow());
			if (panelTopings.isVisible()) {
				// The shared models are told to reload only when their rows can be seen.
				itemModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				priceModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			}
		}
	}

	/**
	 * Builds the dialog from the "popup.coffee.item.in.cart" layout and wires all listeners once.
	 * Per-drink data is filled in later by `initData`.
	 */
	private CoffeeItemAddedDialog(){
		super(UiResources.getPanel("popup.coffee.item.in.cart"), 102);

		// These models come from the shared registry, so `TopingModel` and the price display see
		// the same objects.
		basket = (BasketModel)Models.findModel("app.basket");
		itemModel = Models.findModel(SkuShopItemModel.class);
		priceModel = Models.findModel(SkuShopItemModel.ItemPriceModel.class);

		// The translucent dim background is skipped on the small window.
		if (!UiResources.getInstance().isSmallRpiWindow()) {
			panel.setBackground(new Color(0, 0, 0, 80));
		}

		UiToggleButton tbtnOwnCup = (UiToggleButton) panel.getById(TBTN_HAVE_CUP);

		UiLabel labelCount = (UiLabel) panel.getById(LABEL_QUANTITY);
		((UiButton) panel.getById(BTN_QUANTITY_MINUS)).addActionListener(e -> {
			// Minus stops at 1: pressing it at 1 leaves 1, but the label and price are still
			// refreshed.
			if (count > 1) {
				count--;
			}
			labelCount.setText(""+count);
			// The new count goes into the item model before the price model fires, so a redisplay
			// uses it; at count 3 the quantity becomes 3.
			itemModel.quantity = new BigDecimal(count);
			priceModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		});

		((UiButton) panel.getById(BTN_QUANTITY_PLUS)).addActionListener(e -> {
			count++;
			labelCount.setText(""+count);
			itemModel.quantity = new BigDecimal(count);
			priceModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		});

		((UiLabel) panel.getById(BTN_PAY)).addActionListener(e -> {
			// With quick buy on, a drink with no adjustable nested product is paid at once;
			// otherwise the basket screen opens. Without quick buy, Pay only closes.
			if (config.isQuickBuyProcess()) {
				if (shopItem.getNestedProducts().stream().filter(i -> i.isQuantityChange).count() == 0) {
					basket.processPayment();
				} else {
					navi.navigateTo(TsoScreen.basket, new BasketContext());
				}
			}
			// The result is true when the own-cup toggle is on, or when a cups dispenser is
			// configured and disabled.
			endModal(tbtnOwnCup.isSelected() || config.getCupsDispenser() != null && !config.getCupsDispenser().isEnabled());
		});

		// Closing is wired to the close panel when the layout has one, else to the close label;
		// both pass null, which deletes the drink.
		TsoPanel panelClose = (TsoPanel) panel.getByIdWithNull(PANEL_CLOSE);
		if (panelClose != null) {
			UiUtils.setActionForControls(panelClose, e -> endModal(null), "");
		} else {
			((UiLabel) panel.getById(LABEL_CLOSE)).addActionListener(e -> endModal(null));
		}

		((UiLabel) panel.getById(BTN_CONTINUE)).addActionListener(e -> {
			// Continue returns the same cup result as Pay but starts no payment.
			endModal(tbtnOwnCup.isSelected() || config.getCupsDispenser() != null && !config.getCupsDispenser().isEnabled());
		});

		TsoPanel  panelUseOwnCup = (TsoPanel) panel.getById(PANEL_USE_OWN_CUP);
		panelUseOwnCup.setVisible(config.getCoffeeMaker().isUseOwnCup());

		UiLabel labelCupInfo = (UiLabel) panel.getById(LABEL_SETUP_CUP);
		UiLabel labelHaveCup = (UiLabel) panel.getById(LABEL_HAVE_CUP);
		// With a disabled dispenser the toggle and its label are hidden, and the hint always asks
		// for a glass. Otherwise, if own cups are allowed, the hint follows the toggle.
		if (config.getCupsDispenser() != null && !config.getCupsDispenser().isEnabled()) {
			tbtnOwnCup.setVisible(false);
			labelHaveCup.setVisible(false);
			labelCupInfo.setText(TextResources.getString("captions.necta.please.set.glass"));
		}
		else if (config.isUseOwnCup()) {
			// Hint text: toggle off shows the cup-is-set caption, toggle on shows the
			// please-set-glass caption.
			ActionListener changeHint = e -> {
				if (!tbtnOwnCup.isSelected()) {
					labelCupInfo.setText(TextResources.getString("captions.cup.is.setted"));
				} else {
					labelCupInfo.setText(TextResources.getString("captions.necta.please.set.glass"));
				}
				labelCupInfo.repaint();
			};
			tbtnOwnCup.addActionListener(changeHint);
			// Clicking the label flips the toggle and then runs the same hint update.
			labelHaveCup.addActionListener(e -> {
				tbtnOwnCup.setSelected(!tbtnOwnCup.isSelected());
				changeHint.actionPerformed(e);
			});
		}

		// The yellow panel and the cup icon appear only when the coffee maker reports `isNecta`
		// and the window is not small.
		panel.getById(PANEL_YELLOW).setVisible(coffeeMaker.isNecta() && !UiResources.getInstance().isSmallRpiWindow());
		// Must run after the yellow panel's visibility is set, since the border is added only when
		// the panel is visible.
		setupBorderIfNeed();
		panel.getById(ICON_CUP).setVisible(coffeeMaker.isNecta() && !UiResources.getInstance().isSmallRpiWindow());
	}

	/**
	 * The border fills a yellow band rather than drawing an outline: for a 200-pixel-tall panel it
	 * fills y 10 through 185. Its zero insets leave the layout unchanged.
	 */
	private void setupBorderIfNeed() {
		if (panel.getById(PANEL_YELLOW).isVisible()) {
			panel.getById(PANEL_YELLOW).setBorder(new Border() {
				Color yellow = Color.decode("#F2C94C");

				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
					Graphics2D g2d = (Graphics2D) g;
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);

					g2d.setColor(yellow);

					g2d.fillRect(0, 10, width, height - 25);
				}


				@Override
				public boolean isBorderOpaque() {
					return true;
				}

				@Override
				public Insets getBorderInsets(Component c) {
					return CustomBordersFactory.zeroInsets;
				}
			});
		}
	}

	@Override
	public void endModal(Boolean result) {
		// The basket line is fetched before any deletion, so the quantity step below can still
		// test it.
		AbstractShopBasketItem item = basket.getShopItem(shopItem);
		Main.logger.debug("Chosen item {}", shopItem);
		// A null result comes from closing: the drink is removed and callers receive false.
		if (result == null) {
			basket.deleteItem(item);
			result = false;
		}
		// The drink went in once: the rest of the count is added to its line, which may hold earlier ones.
		if (count != 1 && item != null) {
			// Example: count 3, with the line holding 2 (an earlier drink plus this one), sets the
			// line to 4.
			basket.setItemQuantity(item, item.getQuantity().add(new BigDecimal(count - 1)));
		}
		super.endModal(result);
		// The dialog is shown again for the next drink: its autoclose stops with each showing
		// (setClosed disposes only the first time).
		dispose();
	}

	/**
	 * Drives the topping rows of a `ShopItemModel`: one row per nested product, with plus and
	 * minus buttons.
	 */
	public static class TopingModel extends ShopItemModel.CharacteristicModel implements UiVisibilityModel {

		private static final String TOPPING_BTN_QUANTITY_PLUS = "topping.btn.quantity.plus";

		private static final String TOPPING_BTN_QUANTITY_MINUS = "topping.btn.quantity.minus";

		private static final String LABEL_ITEM_QNTY = "label.item.qnty";

		private ActionListener listener;

		public TopingModel(ShopItemModel model) {
			super(model);
			// Registers as a data listener of the parent model.
			model.addModelDataListener(this);
		}

		@Override
		public void prepareComponent(int index, UiComponent component) {
			TsoPanel panel = (TsoPanel) component;
			DtoShopItemDetails.NestedShopItem nsi = nestedProducts.get(index);
			UiLabel labelName = (UiLabel) panel.getById("label.item.name");
			UiLabel labelPrice = (UiLabel) panel.getById("label.item.price");
			UiLabel labelQnty = (UiLabel) panel.getById(LABEL_ITEM_QNTY);
			UiButton btnMinus = (UiButton) panel.getById(TOPPING_BTN_QUANTITY_MINUS);
			UiButton btnPlus = (UiButton) panel.getById(TOPPING_BTN_QUANTITY_PLUS);

			labelName.setText(nsi.name);
			labelPrice.setText(nsi.getFullPrice());
			if (!nsi.isQuantityChange) {
				panel.setVisible(false);
			} else {
				labelPrice.setSelected(BigDecimalUtils.isGreatThanZero(nsi.quantity));
				labelName.setSelected(BigDecimalUtils.isGreatThanZero(nsi.quantity));
				labelQnty.setText("" + nsi.quantity);
				checkEnabledPMButtons(btnMinus, btnPlus, nsi);
				btnMinus.addActionListener(e -> {
					// The returned nested item is passed on to update this row's labels and the
					// price.
					refreshQnty(nsi.decreaseQuantity(), labelQnty, labelPrice);
					checkEnabledPMButtons(btnMinus, btnPlus, nsi);
				});
				btnPlus.addActionListener(e -> {
					refreshQnty(nsi.increaseQuantity(), labelQnty, labelPrice);
					checkEnabledPMButtons(btnMinus, btnPlus, nsi);
				});
			}
		}

		private void checkEnabledPMButtons(UiButton btnMinus, UiButton btnPlus, DtoShopItemDetails.NestedShopItem nsi) {
			// Limits are checked against quantity × ratio: with ratio 2 and maxQnty 6, plus hides
			// at quantity 3. Values are compared ignoring scale, so 6 and 6.00 are equal.
			BigDecimal totalCount = nsi.quantity.multiply(nsi.ratio);
			// Limits are met exactly, not crossed: minus hides when quantity × ratio equals
			// `minQnty`.
			btnMinus.setVisible(nsi.minQnty.compareTo(totalCount) != 0);
			btnPlus.setVisible(nsi.maxQnty.compareTo(totalCount) != 0);
		}

		public void refreshQnty(DtoShopItemDetails.NestedShopItem nsi, UiLabel labelQuantity, UiLabel labelPrice) {
			changeData(nsi, nsi.quantity, labelQuantity, labelPrice);
			// Tells the shared price model that everything changed, with the quantity label as the
			// event source.
			Models.findModel(SkuShopItemModel.ItemPriceModel.class).modelDataChanged(new ModelChangedEvent(labelQuantity, ModelChangedEvent.CHANGED_ALL));
		}

		@Override
		public boolean isVisible() {
			// True whenever there are nested products, even if every row ends up hidden.
			return !nestedProducts.isEmpty();
		}

		public void setActionListener(ActionListener listener) {
			this.listener = listener;
		}

		@Override
		protected void changeData(DtoShopItemDetails.NestedShopItem nsi, BigDecimal qnty, UiLabel labelQuantity, UiLabel labelPrice) {
			// The selected flag follows the quantity already stored on the item, so zero deselects
			// it.
			nsi.isSelected = BigDecimalUtils.isGreatThanZero(nsi.quantity);
			labelQuantity.setText("" + nsi.quantity);
			labelQuantity.repaint();
			setPrice(nsi, labelPrice);
		}

		@Override
		protected void setPrice(DtoShopItemDetails.NestedShopItem nsi, UiLabel labelPrice) {
			labelPrice.setText(nsi.getFullPrice());
			labelPrice.repaint();
		}

	}
}
