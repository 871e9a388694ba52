/*
 * Popup that asks whether to continue the current order, with yes and no buttons. The answer
 * decides where the app goes next, before the popup closes.
 */
package net.garvetra.tso.ui.screens.dialogs.cofix;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class ContinueOrderDialog extends UiPopupBox<Boolean> {

	public ContinueOrderDialog() {
		super(UiResources.getPanel("popup.cofix.continue.order"), 15);
		System.out.println("ContinueOrderDialog");
		panel.setBackground(new Color(0, 0, 0, 99));

		UiButton btnYes = (UiButton) panel.getById("btn.yes");
		btnYes.addActionListener(e -> {
			endModal(true);
		});
		UiButton btnNot = (UiButton) panel.getById("btn.not");
		btnNot.addActionListener(e -> {
			endModal(false);
		});
	}

	@Override
	public Boolean showModal() {
		return super.showModal();
	}

	/**
	 * A true result with a non-empty basket opens the payment-method screen for that basket. A
	 * true result with an empty basket only closes the popup. A false or null result clears the
	 * basket and returns to the home screen.
	 */
	@Override
	public void endModal(Boolean result) {

		if (result != null && result == true) {
			if (!Models.findModel(BasketModel.class).isEmpty()) {
				Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.choosePayMethod, new PayBasketContext(Models.findModel(BasketModel.class)));
			}

		} else {
			Models.findModel(BasketModel.class).clear();
			Main.findService(ScreenNavigator.class).navigateHome();
		}

		super.endModal(result);
	}
}
