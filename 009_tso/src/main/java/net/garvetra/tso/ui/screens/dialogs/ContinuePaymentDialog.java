/*
 * A single shared yes/no popup about continuing payment: Yes returns true, while Cancel and the
 * close label return false.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class ContinuePaymentDialog extends UiPopupBox<Boolean> {

	private static ContinuePaymentDialog dialog;

	public static ContinuePaymentDialog getContinuePaymentDialog() {
		if (dialog == null) {
			dialog = new ContinuePaymentDialog();
		}
		return dialog;
	}

	/**
	 * Uses the "panel.continue.payment" layout and passes 0 as the popup's second argument.
	 */
	private ContinuePaymentDialog() {
		super(UiResources.getPanel("panel.continue.payment"), 0);

		if (!UiResources.getInstance().isSmallRpiWindow()) {
			panel.setBackground(new Color(0, 0, 0, 80));
		}

		UiButton btnCancel = (UiButton) panel.getById("btn.cancel");
		btnCancel.addActionListener((e ->{
			endModal(false);
		}));
		// Cancel is drawn as a transparent button with a rounded grey outline.
		btnCancel.setOpaque(false);
		btnCancel.setBorderPainted(true);
		btnCancel.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));

		UiButton btnYes = (UiButton) panel.getById("btn.yes");
		btnYes.addActionListener((e ->{
			endModal(true);
		}));

		UiLabel labelClose = (UiLabel) panel.getById("label.close");
		labelClose.addActionListener((e ->{
			endModal(false);
		}));


	}

	@Override
	public void endModal(Boolean result) {
		// Null is turned into false, so true can only come from Yes.
		if(result == null) result = false;
		super.endModal(result);
	}
}
