/*
 * Lets the customer type a vending cell number on an on-screen pad and see the matching item in
 * ShopItemAddedFromVendingDialog. Typed characters build up the text field. The add button is
 * enabled once a character is typed and disabled after each lookup, and the backspace button shows
 * only while the field has text. On Enter, input longer than five characters is treated as a
 * barcode and handed to the base screen.
 */
package net.garvetra.tso.ui.screens;

import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.dialogs.ShopItemAddedFromVendingDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

/**
 * This screen is displayed from vending for adding new food to basket.
 * 
 *
 */
@UiTsoPanel("screen.vending.add.food")
public class VendingAddFoodScreen extends BaseScreen<NullContext> implements KeyboardListener {

	@UiAutowire
	private VendingManager vendingManager;
	@UiAutowire
	private ScreenNavigator navi;
	@UiAutowire
	private ShopManager shopMan;
	@UiModel
	private BasketModel basketModel;
	@UiPanelComponent(id = "label.item.number")
	private UiTextField textItemNumber;
	@UiPanelComponent(id = "btn.add.to.cart")
	private UiButton btnAddToCart;
	@UiPanelComponent(id = "btn.return.catalog")
	private UiButton btnReturnCatalog;
	@UiPanelComponent(id = "btn.backspace")
	private UiButton btnBackspace;

	private TsoPanel popupItemNumberPad;

	public VendingAddFoodScreen() {
		super(TsoScreen.vendingAddFood);

		// The return button goes straight home, whatever was typed.
		btnReturnCatalog.addActionListener(e -> {
			navi.navigateHome();
		});

		btnAddToCart.addActionListener(e -> {
			String cellNumber = textItemNumber.getText();
			// An empty field does nothing, so no lookup runs.
			if (cellNumber == null || cellNumber.isEmpty()) {
				return;
			}
			DtoShopItem dsi = null;
			// The cell number is looked up through the vending manager; a null item shows the
			// not-found message instead.
			if ((dsi = vendingManager.getItemByItemNumber(cellNumber).dsi) != null) {
				new ShopItemAddedFromVendingDialog(dsi, cellNumber).showModal();
			} else {
				MessageBox.show("", TextResources.getString("msg.shop_item_not_found"), BoxButton.getBtnOk());
			}
			// After either outcome the field is emptied, so the backspace button hides and the add
			// button stays disabled until more input.
			textItemNumber.setText("");
			textItemNumber.repaint();
			btnBackspace.setVisible(textItemNumber.getText() != null && !textItemNumber.getText().isEmpty());
			btnAddToCart.setEnabled(false);
		});

		btnBackspace.addActionListener(e -> {
			// Clears the whole field at once, while onBackspace removes one character.
			textItemNumber.setText("");
			textItemNumber.repaint();
		});

		popupItemNumberPad = (TsoPanel) getById("panel.step.2");
		// The number-pad panel is handed to KeypadHelper, with this screen as its
		// KeyboardListener.
		new KeypadHelper(this, popupItemNumberPad);
	}
	@Override
	public void showScreen(NullContext context) {
		super.showScreen(context);
		// Each showing starts with the add button disabled.
		btnAddToCart.setEnabled(false);
	}
	// 	### adding symbols into text field

	@Override
	public void onCharacterTyped(char ch) {

		// A null field counts as empty, so the first character starts a new number.
		textItemNumber.setText((textItemNumber.getText() != null ? textItemNumber.getText() : "") + ch);
		textItemNumber.repaint();
		btnAddToCart.setEnabled(true);
		btnBackspace.setVisible(textItemNumber.getText() != null && !textItemNumber.getText().isEmpty());
	}

	@Override
	public void onBackspace() {

		// Removes the last character, so "125" becomes "12". On a field that is already empty it
		// only disables the add button.
		if (!textItemNumber.getText().isEmpty()) {
			textItemNumber.setText(textItemNumber.getText().substring(0, textItemNumber.getText().length() - 1));
			textItemNumber.repaint();
		} else
			btnAddToCart.setEnabled(false);
		btnBackspace.setVisible(textItemNumber.getText() != null && !textItemNumber.getText().isEmpty());
	}

	@Override
	public void onEnterPressed() {

		// More than five characters counts as a barcode: "1234567" goes into the barcode buffer
		// and the base handler, while "12345" is ignored on Enter.
		if (textItemNumber.getText().length() > 5) {
			barcode.append(textItemNumber.getText());
			textItemNumber.setText("");
			super.onEnterPressed();
		}
	}

	@Override
	public NullContext getCurrentContext() {
		return null;
	}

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
	@Override
	protected boolean isBarcodeListener() {
		return true;
	}

}
