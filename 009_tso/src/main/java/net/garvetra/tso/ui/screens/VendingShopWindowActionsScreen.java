/*
 * Shows the product a customer has just had dispensed (name, picture and price) and lets them pay
 * for it, return it, place an online order, choose another product or open online help. Pay builds
 * a payment context from the shared basket model, stamps the context's product code onto the shop
 * items and passes it to the payment flow. Return, online order and choose other each put the item
 * back in its cell through returnGoods and then go to the home screen. The isNotReturned flag is
 * shared by these handlers so the goods go back at most once per visit, and showScreen resets it.
 */
package net.garvetra.tso.ui.screens;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.VendingManager.ItemPosition;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.VendingCellScreen.CellItemWithExpiration;
import net.garvetra.tso.ui.screens.VendingExtraShopWindowScreen.VendinShopViewContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.dialogs.InstructionTextBox;
import net.garvetra.tso.ui.screens.dialogs.OnlineHelpDialog;
import net.garvetra.tso.ui.screens.dialogs.OnlineOrderDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;
import net.garvetra.tso.ui.utils.UiUtils;

@UiHeadlessScreen
public class VendingShopWindowActionsScreen extends BaseScreen<VendinShopViewContext> implements PaymentHeaderScreen, DeniedBannerScreen {

	@UiPanelComponent(id = "label.productName")
	UiLabel labelName;

	@UiPanelComponent(id = "label.picture")
	UiLabel labelPicture;

	@UiPanelComponent(id = "label.price")
	UiLabel labelPrice;

	@UiPanelComponent(id = "btn.return")
	UiButton btnReturn;

	@UiPanelComponent(id = "btn.pay")
	UiButton btnPay;

	@UiPanelComponent(id = "panel.choose.other")
	TsoPanel panelChooseOther;

	@UiPanelComponent(id = "panel.create.order")
	TsoPanel panelCreateOrder;

	@UiPanelComponent(id = "panel.online.help")
	TsoPanel panelOnlineHelp;

	@UiAutowire
	VendingManager vendingMan;
	@UiAutowire
	ShopManager shopMan;
	@UiModel
	BasketModel basket;
	
	NumberFormat format = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
	private boolean isNotReturned = false;

	public VendingShopWindowActionsScreen() {
		super(UiResources.getPanel("screen.vending.shopwindow.actions"), TsoScreen.vendingShopViewActions);
		inactivityGoHomePeriod = 5 * 60*1000;// 5 minutes
		btnPay.addActionListener(e -> {
			Main.logger.debug("pay");
			// With no product in the context, a click on pay does nothing.
			if (context.dsi != null) {
				// form pay basket
				PayBasketContext payContext = new PayBasketContext(basket);
				// Each ShopBasketItem gets its own single-entry list holding the product code;
				// other basket item kinds are left as they are.
				if (context.productCode != null) {
					for (AbstractShopBasketItem item : payContext.getItems()) {
						if (item instanceof ShopBasketItem) {
							List<String> productCodes = new ArrayList<>();
							productCodes.add(context.productCode);
							item.getShopItem().setProductCodes(productCodes);
						}
					}
				}
				CheckPaymentAndGo.goPayment(payContext);
			}
		});
		btnReturn.addActionListener(e -> {
			Main.logger.debug("return goods");
			// Skipped when an earlier action in this visit has already returned the goods.
			if (!isNotReturned) {
				returnGoods(context.cellNumber);
			}
			new InstructionTextBox(config.getConfig().getCommonVending().getHowToReturnGoods(), context.cellNumber, false).showModal();
			navigator.navigateHome();
		});

		UiUtils.setActionForControls(panelCreateOrder, e -> {
			Main.logger.debug("online order");
			// The order dialog is shown before the goods go back, whereas return and choose other
			// return the goods first and show instructions afterwards.
			new OnlineOrderDialog(context.dsi).showModal();
			if (!isNotReturned) {
				returnGoods(context.cellNumber);
			}
			navigator.navigateHome();

		}, "");
		UiUtils.setActionForControls(panelChooseOther, e -> {
			Main.logger.debug("choose other");
			if (!isNotReturned) {
				returnGoods(context.cellNumber);
			}
			new InstructionTextBox(config.getConfig().getCommonVending().getHowToChooseOther(), context.cellNumber, false).showModal();
			navigator.navigateHome();
		}, "");
		UiUtils.setActionForControls(panelOnlineHelp, e -> {
			Main.logger.debug("online help");
			// Online help neither returns goods nor navigates, so the customer stays on this
			// screen afterwards.
			new OnlineHelpDialog(context.dsi, context.cellNumber).showModal();
		}, "");
	}

	/**
	 * Looks up the cell's device, shelf and cell, restores the first basket item as that cell's
	 * offer with a quantity of 1, then asks the vending manager to take the goods back. If the
	 * device is -1, nothing happens and isNotReturned stays false, so a later action tries again.
	 */
	private void returnGoods(String cellNumber) {
		// return product to cell
		ItemPosition cellAddress = vendingMan.getCellPositionByCellNumber(cellNumber);
		Main.logger.debug("Return items to {}", cellAddress);
		if (cellAddress.getDevice() != -1) {
			if (basket.getItems().size() > 0) {
				List<CellItemWithExpiration> itemsForSaving = new ArrayList<>();
				// Only the first basket item is saved back, with a null expiration.
				itemsForSaving.add(new CellItemWithExpiration(null, basket.getItems().get(0).getShopItem()));
				vendingMan.setCellOffer(cellAddress.getDevice(), cellAddress.getShelf(), cellAddress.getCell(), itemsForSaving, 1, null);
				if (context.productCode != null) {
					vendingMan.setCellProductCode(cellAddress.getDevice(), cellAddress.getShelf(), cellAddress.getCell(), context.productCode);
				}
			}
			// The flag is set and the basket is cleared before the physical return is requested.
			isNotReturned = true;
			basket.clear();
			vendingMan.returnGoodsBack(cellAddress);
		}
	}

	@Override
	public void showScreen(VendinShopViewContext context) {
		super.showScreen(context);
		// When dispensing failed, the message box and the trip home happen first; the labels below
		// are still filled from context.dsi.
		if (!context.isDispenced) {
			MessageBox.show("", "", BoxButton.getBtnOk());
			navigator.navigateHome();
		}
		DtoShopItem dsi = context.dsi;
		labelName.setText(dsi.getName());
		labelPicture.setImageIcon(shopMan.getItemPicture(dsi));
		labelPicture.repaint();
		labelPrice.setText(format.format(dsi.getPrice()));
		// Resets the flag so each new visit starts with the goods not yet returned.
		isNotReturned = false;
	}

	@Override
	public VendinShopViewContext getCurrentContext() {
		return context;
	}

	/**
	 * Basket, search and back/home controls are all turned off for this screen.
	 */
	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	public boolean isSearchActive() {
		return false;
	}
	
	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}
}
