/*
 * A shop-window screen whose choose button looks up the vending item for the typed cell number and
 * leads toward dispensing it. The item is given a one-element list with its product code. Then
 * either the item screen opens, or a confirmation dialog and card authorisation lead to the
 * dispense screen. The input is cleared after every lookup.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.CreditCardAuthDialog;
import net.garvetra.tso.ui.screens.dialogs.ShopItemAddedFromVendingDialog;

public class VendingExtraShopWindowScreen extends VendingShopWindowScreen {

	
	/**
	 * Read once when the class loads, and used as the confirmation dialog's button caption.
	 */
	private static final String BTN_OK_TEXT = TextResources.getString("captions.button.continue");
	
	
	public VendingExtraShopWindowScreen() {
		super(UiResources.getPanel("screen.vending.shopwindow"), TsoScreen.vendingShopWindow);
	
		// initControls comes from the superclass and runs after the super constructor has built
		// the panel.
		initControls();
		
	}
	
	@Override
	public ActionListener getChooseButtonAction() {
		return e -> {
			String cellNumber = textNumberInput.getText();
			
			// An empty input returns before the lookup and leaves the field as it is.
			if (cellNumber == null || cellNumber.isEmpty()) {
				return;
			}
			VendingManager.DtoItemWithProductCode item = vendingMan.getItemByItemNumber(cellNumber);
			
			List<String> productCodes = new ArrayList<String>();
			// The item's product code is wrapped in a one-element list and set on the item when
			// the item exists.
			productCodes.add(item.productCode);
			if (item.dsi != null) {
				item.dsi.setProductCodes(productCodes);
			}
		
				
			if (item.dsi != null) {
				// With showModalWithItem set, the item screen opens with quantity 1. Otherwise a
				// confirmation dialog and then card authorisation must both succeed before the
				// dispense screen opens. A card that is not authorised empties the basket that the
				// confirmation filled.
				if (showModalWithItem) {
					
					navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item.dsi, BigDecimal.ONE,cellNumber));
				} else {
					Boolean btnPressed;
					btnPressed = new ShopItemAddedFromVendingDialog(item.dsi, cellNumber, BTN_OK_TEXT).showModal();
					if (btnPressed) {
						
						Boolean isAuthorized = new CreditCardAuthDialog().showModal();
						// A null result counts as not authorised, the same as false.
						if (isAuthorized !=null && isAuthorized == true) {
							
							navigator.navigateTo(TsoScreen.vendingShopViewDispence, new VendinShopViewContext(true,item.dsi, cellNumber, item.productCode));
						} else {
							basket.clear();
						}
					}
				}
			} else {
				// A cell with no item shows the not-found message, and the input is still cleared
				// below.
				MessageBox.show("", TextResources.getString("msg.shop_item_not_found"), BoxButton.getBtnOk());
			}
			
			textNumberInput.setText("");
			textNumberInput.repaint();

			
		};
	}
	
	/**
	 * Carries the dispense flag, the item, its cell number and its product code to the dispense
	 * screen; here it is built only with isDispenced set to true.
	 */
	public static class VendinShopViewContext implements ScreenContext {

    	public Boolean isDispenced = false;
    	public DtoShopItem dsi = null;
    	
    	public String cellNumber = null;
    	public String productCode = null;
    	
        public VendinShopViewContext(Boolean isDispenced, DtoShopItem dsi, String cellNumber, String productCode) {
            this.isDispenced = isDispenced;
            this.dsi = dsi;
            this.cellNumber = cellNumber;
            this.productCode = productCode;
        }
		
	}
	
}
