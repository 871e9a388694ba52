/*
 * A reusable popup built on the "popup.coffee.cant.cook" layout. It shows a localized message with
 * an OK button that closes it, and logs a refund when shown.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;

public class CoffeeRefundDialog extends UiPopupBox<Void> {


	private static CoffeeRefundDialog dialog;

	/**
	 * The message is a text-resource key, resolved again on every call; the first call's argument
	 * only triggers creation.
	 */
	public static CoffeeRefundDialog getCoffeeRefundDialog(String message) {
		if (dialog == null) {
			dialog = new CoffeeRefundDialog(message);
		}
		((UiLabel)dialog.panel.getById("label.message")).setText(TextResources.getString(message));
		return dialog;
	}

	private CoffeeRefundDialog(String message) {
		super(UiResources.getPanel("popup.coffee.cant.cook"), 60);
		// Dims the background with translucent black.
		panel.setBackground(new Color(0, 0, 0, 99));

		((UiButton)panel.getById("btn.ok")).addActionListener(e -> endModal(null));
	}

	@Override
	public Void showModal() {
		// The refund is logged before the popup blocks.
		Main.logger.debug("Refund money for order");
		return super.showModal();
	}

}
