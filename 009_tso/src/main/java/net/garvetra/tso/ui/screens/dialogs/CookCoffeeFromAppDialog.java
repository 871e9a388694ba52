/*
 * A confirmation popup for cooking a coffee ordered through the app. It reuses the coffee-in-cart
 * layout, hides the price and instructions, and relabels the header and pay button; the cook
 * button returns true.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.utils.UiUtils;

public class CookCoffeeFromAppDialog extends UiPopupBox<Boolean> implements MouseInterceptor {

	private static final String BTN_PAY = "btn.pay";

	private static final String BTN_CANCEL = "btn.cancel";

	private static final String LABEL_PRICE = "label.price";

	private static final String LABEL_CLOSE = "label.close";

	private static final String LABEL_PICTURE = "label.picture";

	private static final String LABEL_NAME = "label.name";

	private static final String LABEL_HEADER = "label.header";

	private static final String PANEL_INSTRUCTION = "panel.instruction";

	private static ShopManager shopManager = Main.findService(ShopManager.class);

	/**
	 * A new instance is built for each call rather than reusing a shared dialog.
	 */
	public CookCoffeeFromAppDialog(DtoShopItem shopItem) {
		super(UiResources.getPanel("popup.coffee.in.cart"), 15);
		panel.setBackground(new Color(0, 0, 0, 80));

		((UiLabel) panel.getById(LABEL_NAME)).setText(shopItem.getName());

		((UiLabel) panel.getById(LABEL_PICTURE)).setImageIcon(shopManager.getItemPicture(shopItem));

		panel.getById(LABEL_PRICE).setVisible(false);

		panel.getById(PANEL_INSTRUCTION).setVisible(false);
		((UiLabel) panel.getById(LABEL_HEADER)).setText(TextResources.getString("captions.coffee.from.app"));
		UiButton payOrder = (UiButton) panel.getById(BTN_PAY);
		payOrder.setText(TextResources.getString("captions.cook.coffee"));
		payOrder.addActionListener(e -> {
			endModal(true);
		});

		UiButton payCancel = (UiButton) panel.getById(BTN_CANCEL);
		// Cancel is made visible here.
		payCancel.setVisible(true);

		// Sets the panel-wide action to end with false, passing the close label and the pay button
		// as extra arguments; the pay button's own listener above ends with true.
		UiUtils.setActionForControls(panel, e -> {
			endModal(false);
		}, "", (UiLabel) panel.getById(LABEL_CLOSE), payOrder);
	}
}
