/*
 * Shows the detail page for one shop item and lets the user pick its SKU, quantity and favorite
 * state, then add it to the basket or start a vending dispense. The constructor wires the controls
 * that never change: the quantity steppers, the picture and HTML scrollers, the QR popup, and one
 * popup per SKU combo whose list model reports the chosen SKU back through a model listener. Each
 * showScreen loads the item details through shopManager and fills itemModel, the labels and the
 * tabs. It also creates a fresh ProductSkuDataHelper, which the combo listeners read from the
 * field when they fire. Finally it rebinds the favorite and add-to-cart buttons for this item, and
 * which cart action gets bound depends on whether the context carries a cell number.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.SoftDrinksManager;
import net.garvetra.tso.core.VideoPlayer;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.utils.ProductSkuDataHelper;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiHtmlPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTabPanel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.CreditCardAuthDialog;
import net.garvetra.tso.ui.screens.dialogs.InputWeightDialog;
import net.garvetra.tso.ui.screens.dialogs.QRCodePopupDlg;
import net.garvetra.tso.ui.screens.dialogs.ShopItemAddedFromVendingDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.ShopItemModel;
import net.garvetra.tso.ui.screens.models.ShopItemSkusListModel;
import net.garvetra.tso.utils.ShopInfoHelper;

public class ShopItemScreen extends BaseScreen<ShopItemContext> implements KeyboardListener {

	
	//parent panels
	private static final String PANEL_SKUS = "panel.skus";
	private static final String PICTURES_PAGING = "pictures.paging";
	
	
	
	
	private static final String LABEL_PRODUCT_NAME = "label.productName";
	private static final String LABEL_CATEGORY = "label.category";
	private static final String POPUP_SHOP_ITEM_SKUS = "popup.shopItem.skus";
	private static final String LABEL_SKU_TYPE3 = "label.sku.type3";
	private static final String LABEL_SKU_TYPE2 = "label.sku.type2";
	private static final String LABEL_SKU_TYPE1 = "label.sku.type1";
	private static final String BTN_ITEM_Q_RCODE = "btn.itemQRcode";
	private static final String BTN_SCROLL_DN_FAQ = "btn.scrollDn.faq";
	private static final String BTN_SCROLL_UP_FAQ = "btn.scrollUp.faq";
	private static final String BTN_SCROLL_DN_CHARACTERISTICS = "btn.scrollDn.characteristics";
	private static final String BTN_SCROLL_UP_CHARACTERISTICS = "btn.scrollUp.characteristics";
	private static final String BTN_SCROLL_DN_DESCRIPTION = "btn.scrollDn.description";
	private static final String BTN_SCROLL_UP_DESCRIPTION = "btn.scrollUp.description";
	private static final String HTML_FAQ = "html.faq";
	private static final String HTML_CHARACTERISTICS = "html.characteristics";
	private static final String HTML_DESCRIPTION = "html.description";
	private static final String LABEL_RETURN_BACK = "label.return.back";
	private static final String BTN_BUY_ONE_CLICK = "btn.buyOneClick";
	private static final String BTN_TO_BASKET = "btn.toBasket";
	private static final String PICTURES= "pictures";
	private static final String BTN_SCROLL_RIGHT = "btn.scrollRight";
	private static final String BTN_QUANTITY_PLUS = "btn.quantity.plus";
	private static final String BTN_SCROLL_LEFT = "btn.scrollLeft";
	private static final String BTN_QUANTITY_MINUS = "btn.quantity.minus";
	private static final String BTN_OK_TEXT=TextResources.getString("captions.button.continue");

	@UiModel
	private ShopItemModel itemModel;

	@UiModel
	private BasketModel basketModel;
	
	@UiModel
	private ShopItemFavoritesScreen.ShopItemFavoritesModel favoriteShopItemModel;
	
	@UiAutowire
	private ShopItemSkusManager skuManager;
	
	@UiAutowire
	private VideoPlayer videoPlayer;
	
	@UiAutowire
	private LoyaltyManager loyaltyMan;
	
	@UiAutowire
	private SoftDrinksManager drinkMan;
	
	private UiButton btnItemQRCode;

	
	@UiPanelComponent(id = "skus.combo1")
	private UiComboBox combo1Skus;
	
	@UiPanelComponent(id = "skus.combo2")
	private UiComboBox combo2Skus;


	@UiPanelComponent(id = "skus.combo3")
	private UiComboBox combo3Skus;
	
	/**
	 * Index i in combos, comboModels and labels describes the same SKU level (i = 0 is combo1,
	 * skus1 and label.sku.type1); entries of combos may be null, which the constructor and
	 * showScreen skip.
	 */
	private List<UiComboBox> combos=new ArrayList<>();
	
	@UiModel("shopItem.skus1")
	private ShopItemSkusListModel skus1ListModel;
	
	@UiModel("shopItem.skus2")
	private ShopItemSkusListModel skus2ListModel;
	
	@UiModel("shopItem.skus3")
	private ShopItemSkusListModel skus3ListModel;
	
	@UiPanelComponent(id = BTN_TO_BASKET)
	private UiButton btnAddToCart;

	@UiPanelComponent(id = "itemDetails")
	private UiTabPanel infoTabs;
	
	@UiPanelComponent(id = "btn.itemFavorite")
	private UiButton btnItemFavorite;

	private List<UiLabel> labels=new ArrayList<>();
	private List<ShopItemSkusListModel> comboModels=new ArrayList<>();
	
	/**
	 * Replaced on every showScreen; the SKU selection listeners set up in the constructor read
	 * this field at event time, so they always act on the helper of the item currently shown.
	 */
	private ProductSkuDataHelper skuHelper;
	@UiPanelComponent(id = "label.article")
	private UiLabel labelArticle;
	@UiPanelComponent(id = "itemDetails.tab.2")
	private UiToggleButton btnCharacteristicMap;
	
	@UiPanelComponent(id = "panel.nested.items")
	private TsoPanel panelNestedItems;
	
	@UiPanelComponent(id = BTN_QUANTITY_MINUS)
	private UiButton btnQntyMinus;
	
	@UiPanelComponent(id = BTN_QUANTITY_PLUS)
	private UiButton btnQntyPlus;

	public ShopItemScreen() {
		super(UiResources.getPanel("screen.shopItem"), TsoScreen.shopItem);
		// For items sold by weight, both the minus and plus buttons open the weight dialog instead
		// of stepping, and the dialog's result replaces the quantity outright.
		btnQntyMinus.addActionListener(e -> {
			if (itemModel.getItemDetails().isWeight()) {
				itemModel.setQuantity(new InputWeightDialog("" + itemModel.getQuantity(), true).showModal());
			}else {
				decreaseQuantity();
			}
		});
		
		btnQntyPlus.addActionListener(e -> {
			if (itemModel.getItemDetails().isWeight()) {
				itemModel.setQuantity(new InputWeightDialog("" + itemModel.getQuantity(), true).showModal());
			}else {
				increaseQuantity();
			}
		});
		
		((UiButton) getById(BTN_SCROLL_LEFT)).addActionListener(e -> {
			// Any playing video is stopped before the picture strip moves.
			videoPlayer.stopPlaying();
			((BaseScrollablePanel) getById(PICTURES)).scrollLess();
		});
		(
				(UiButton) getById(BTN_SCROLL_RIGHT))
						.addActionListener(e -> {
							videoPlayer.stopPlaying();
							((BaseScrollablePanel) getById(PICTURES)).scrollMore();
						});
		// Reads context when clicked, so it uses the context of the latest showScreen; with choice
		// enabled the item is added as a normal basket line, otherwise it is added as a client
		// coupon carrying the context's coupon.
		btnDefaultCartAction=new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			if(context.isChoiceEnabled()) {
				basketModel.addItem(itemModel.getItemDetails(), itemModel.getQuantity(), null);
			}
			else {
				basketModel.addClientCoupon(itemModel.getItemDetails(), itemModel.getQuantity(), context.getCoupon());
			}
			}
		};
		btnShopViewAction=new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Vending path: the user first confirms in the dialog for this cell, then must
				// pass card authorization before the dispense screen opens for the same item and
				// cell.
				Boolean isOptionsChoosen=new ShopItemAddedFromVendingDialog(itemModel.getItemDetails(), context.getCellNumber(), BTN_OK_TEXT).showModal();
				if(isOptionsChoosen) {
					Boolean isAuthorized=new CreditCardAuthDialog().showModal();
					// A null result from the authorization dialog counts as not authorized, so
					// only an explicit true continues.
					if(!(isAuthorized!=null && isAuthorized)) return;
					navigator.navigateTo(TsoScreen.vendingShopViewDispence, new VendingExtraShopWindowScreen.VendinShopViewContext(true, itemModel.getItemDetails(), context.getCellNumber(), null));
				}
			}
		};
		
		((UiLabel) getById(BTN_BUY_ONE_CLICK)).addActionListener(e -> {
			BuyOneClickHelper.buyInOneClick(itemModel);
		});
		((UiLabel) getById(LABEL_RETURN_BACK)).addActionListener(e -> {
			videoPlayer.stopPlaying();
			navigator.navigateBack();
		});
		UiHtmlPanel htmlDescription=((UiHtmlPanel) getById(HTML_DESCRIPTION));
		UiVScroller htmlCharacteristics=(UiVScroller) getById(HTML_CHARACTERISTICS);
		UiHtmlPanel htmlFaq=(UiHtmlPanel) getById(HTML_FAQ);
		
		((UiButton) getById(BTN_SCROLL_UP_DESCRIPTION)).addActionListener(new ScrollerUp(htmlDescription));
		((UiButton) getById(BTN_SCROLL_DN_DESCRIPTION)).addActionListener(new ScrollerDown(htmlDescription));
		((UiButton) getById(BTN_SCROLL_UP_CHARACTERISTICS)).addActionListener(new ScrollerUp(htmlCharacteristics));
		((UiButton) getById(BTN_SCROLL_DN_CHARACTERISTICS)).addActionListener(new ScrollerDown(htmlCharacteristics));
		((UiButton) getById(BTN_SCROLL_UP_FAQ)).addActionListener(new ScrollerUp(htmlFaq));
		((UiButton) getById(BTN_SCROLL_DN_FAQ)).addActionListener(new ScrollerDown(htmlFaq));
		// Kept in a field because showScreen toggles its visibility each time the page opens.
		btnItemQRCode=(UiButton) getById(BTN_ITEM_Q_RCODE);
		btnItemQRCode.addActionListener(e -> {
			new QRCodePopupDlg().showModal();
		});
		
		this.combos.add(combo1Skus);
		this.combos.add(combo2Skus);
		this.combos.add(combo3Skus);
		
		this.comboModels.add(skus1ListModel);
		this.comboModels.add(skus2ListModel);
		this.comboModels.add(skus3ListModel);
		
		labels.add((UiLabel) getById(LABEL_SKU_TYPE1));
		labels.add((UiLabel) getById(LABEL_SKU_TYPE2));
		labels.add((UiLabel) getById(LABEL_SKU_TYPE3));
		
		// num is the 1-based suffix of the popup id; for example i = 0 gives
		// "popup.shopItem.skus1", matching combo1 and skus1.
		for (int i = 0; i < combos.size(); i++) {
			if(combos.get(i)==null) {
				continue;
			}
			int num=i+1;
			final UiComboBox comboSku=combos.get(i);
			final ShopItemSkusListModel skuModel=comboModels.get(i);
			comboSku.addActionListener(e -> {
				// The popup opens just below the combo and is at least 260 wide; its height is
				// (combo height + 10) per row, capped at 8 rows. For example, a combo 40 high and
				// 120 wide with 12 entries gives 260 by 400, and with 3 entries gives 260 by 150.
				navigator.showPopup(POPUP_SHOP_ITEM_SKUS + num,
						new Rectangle(0, comboSku.getHeight(), Math.max(260, comboSku.getWidth()),
								(comboSku.getHeight() + 10) * Math.min(skuModel.getCloneCount(), 8)),
						comboSku);
			});
			skuModel.addModelDataListener(e -> {	
					// a SKU was selected in the popup
					if(e.getWhatChanged()==ModelChangedEvent.CHANGED_STATE) {
						ShopItemSkusManager.ShopItemVariant c = skuModel.getSelectedSku();
						if (c != null) {
							comboSku.setText(c.name);
							// Runs after the combo text is updated so the helper sees the new
							// choice.
							skuHelper.changeVariant();
						}
						navigator.hidePopup(POPUP_SHOP_ITEM_SKUS + num);
						comboSku.repaint();
					}
				});
		}
	}
	
	/**
	 * Moves the given panel back one step through scrollLess.
	 */
	private static class ScrollerUp implements ActionListener {

		private BaseScrollablePanel panel;

		public ScrollerUp(BaseScrollablePanel panel) {
			this.panel = panel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			panel.scrollLess();
		}

	}

	/**
	 * Moves the given panel forward one step through scrollMore.
	 */
	private static class ScrollerDown implements ActionListener {

		private BaseScrollablePanel panel;

		public ScrollerDown(BaseScrollablePanel panel) {
			this.panel = panel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			panel.scrollMore();
		}

	}

	@Override
	public void onEscapePressed() {
		videoPlayer.stopPlaying();
		super.onEscapePressed();
	}

	@Override
	public void onEnterPressed() {
		// With a focused component, Enter keeps its base behavior; otherwise it clicks the
		// add-to-cart button if that button is enabled, which runs whichever cart action
		// showScreen bound.
		if (currentFocus != null) {
			super.onEnterPressed();
		} else {
			if (((UiButton) getById(BTN_TO_BASKET)).isEnabled()) {
				((UiButton) getById(BTN_TO_BASKET)).doClick();
			}
		}
	}

	protected void increaseQuantity() {
		// intValue truncates, so a fractional quantity is first cut down: 2.7 becomes 2 and then
		// 3.
		itemModel.setQuantity(new BigDecimal(itemModel.getQuantity().intValue() + 1));
	}

	protected void decreaseQuantity() {
		// Never goes below 1: 5 gives 4, 1 gives max(1,2) - 1 = 1, and 0 also gives 1.
		itemModel.setQuantity(new BigDecimal(Math.max(itemModel.getQuantity().intValue(), 2) - 1));
	}

	@Override
	public void showScreen(ShopItemContext context) {
		super.showScreen(context);
		Main.logger.debug("Start to open shop item 2 "+System.nanoTime());
		// Nested products are updated before the characteristic-map tab (itemDetails.tab.2) is
		// shown or hidden, because that tab appears only when the item has nested products.
		DtoShopItemDetails itemDetails = shopManager.getItemDetails(context.getItem().getOfferId());
		shopManager.updateNestedProducts(itemDetails);
		btnCharacteristicMap.setVisible(!itemDetails.getNestedProducts().isEmpty());
		itemModel.setItemDetails(itemDetails, context.getQuantity());
		System.out.println("Start to initialize sku "+System.nanoTime());
		
		// initSkuModels fills the parallel combo, model and label lists; the SKU panel is shown
		// only when the helper reports that SKUs exist.
		skuHelper=new ProductSkuDataHelper(this, itemModel);
		skuHelper.initSkuModels(combos, comboModels, labels);
		System.out.println("Start to initialize sku 2 "+System.nanoTime());
		getById(PANEL_SKUS).setVisible(skuHelper.isSkusExists());
		UiLabel labelCatName=(UiLabel) getById(LABEL_CATEGORY);
		// With no category the label text is empty, and the next line then hides the label.
		labelCatName.setText(itemDetails.getCategory() == null ? "" 
				: shopManager.getCategory(itemDetails.getCategory()).getName());
		labelCatName.setVisible(!labelCatName.getText().isEmpty());
		UiLabel labelItemName=(UiLabel) getById(LABEL_PRODUCT_NAME);
		labelItemName.setText(itemDetails.getName());
		// The article shown comes from the selected variant when there is one, otherwise from the
		// shop offer id.
		String article = itemDetails.getVariant() != null ? itemDetails.getVariant().getArticle()
				: itemDetails.getShopOfferId();
		labelArticle.setText(article);
		// Picture paging is shown only when there is more than one picture.
		getById(PICTURES_PAGING).setVisible(itemDetails.getPictures() > 1);
		btnItemQRCode.setVisible(ShopInfoHelper.isOnlineShopOpen());
		
		// Tabs are numbered from 1, and the first visible one gets selected; for example, if tab 1
		// is hidden and tab 2 is visible, tab 2 is selected. If no tab is visible, the selection
		// is left as it was.
		for (int i = 1; i <= infoTabs.getTotalTabs(); i++) {
			UiToggleButton btn = (UiToggleButton) getById("itemDetails.tab." + i);
			if (btn.isVisible()) {
				infoTabs.selectTab(i);
				break;
			}
		}
		// SKU combos can be used only when the context does not have choice enabled.
		for (UiComboBox box : combos) {
			if (box != null) {
				box.setEnabled(!context.isChoiceEnabled());
			}
		}
		
		// A null event is sent so the characteristic model refreshes from the newly set item.
		Models.findModel(ShopItemModel.CharacteristicModel.class).modelDataChanged(null);
		btnItemFavorite.setSelected(favoriteShopItemModel.isShopItemInFavorites(itemDetails));
		// Drops the first registered listener, which is the one a previous showScreen added when
		// this screen is its only source, so the toggle below is bound to the current itemDetails.
		if(btnItemFavorite.getActionListeners().length>0) {
			btnItemFavorite.removeActionListener(btnItemFavorite.getActionListeners()[0]);
		}
		btnItemFavorite.addActionListener(e -> {
			// Favorite state is read again at click time instead of from the button, and the
			// button is then set to the inverse.
			boolean isFavorite = favoriteShopItemModel.isShopItemInFavorites(itemDetails);
			if (isFavorite) {
				favoriteShopItemModel.removeFromFavorite(itemDetails);
			} else {
				favoriteShopItemModel.addToFavorite(itemDetails);
			}
			btnItemFavorite.setSelected(!isFavorite);
		});
		// && binds tighter than ||, so quantity is locked when either the single-coffee rule
		// applies to a coffee item or the single-drink rule applies to a soft drink.
		if((config.isOnlyOneCoffeeInCart() && coffeeMaker.isCoffee(itemDetails)) ||
				config.isOnlyOneDrinkInCart() && drinkMan.isSoftDrink(itemDetails)){
			btnQntyMinus.setEnabled(false);
			btnQntyPlus.setEnabled(false);
		}else {
			btnQntyMinus.setEnabled(true);
			btnQntyPlus.setEnabled(true);
		}
		Main.logger.info("Open product page for {} {}", itemDetails, System.nanoTime());
		// Both cart actions are removed before exactly one is added, so repeated visits never
		// stack cart listeners on the button.
		btnAddToCart.removeActionListener(btnDefaultCartAction);
		btnAddToCart.removeActionListener(btnShopViewAction);
		if (context.getCellNumber() != null) {
			btnAddToCart.addActionListener(btnShopViewAction);
		}else {
			btnAddToCart.addActionListener(btnDefaultCartAction);
		}
	}


	@Override
	public ShopItemContext getCurrentContext() {
		// Rebuilt from the model, so it reflects the item and quantity as currently shown.
		return new ShopItemContext(itemModel.getItemDetails(), itemModel.getQuantity());
	}
	
	@Override
	public void leaveScreen() {
		videoPlayer.stopPlaying();
		super.leaveScreen();
	}



	@Override
	protected boolean isBarcodeListener() {
		return true;
	}

	@Override
	public void onCharacterTyped(char ch) {
		// Typed '+' and '-' step the quantity by one even for weight items, without opening the
		// weight dialog.
		if (ch == '+') {
			increaseQuantity();
		} else if (ch == '-') {
			decreaseQuantity();
		} else {
			super.onCharacterTyped(ch);
		}
	}

	@Override
	protected void doDefaultEnterOperation() {
		super.doDefaultEnterOperation();
	}

	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}

	@Override
	protected boolean isBasketActive() {
		return true;
	}

	@Override
	public boolean isSearchActive() {
		return true;
	}

	/**
	 * Assigned once in the constructor; showScreen binds one of them to the add-to-cart button on
	 * each visit.
	 */
	ActionListener btnDefaultCartAction=null;
	ActionListener btnShopViewAction=null;
}
