/*
 * Popup from the "popup.cofix.does.not.work" layout with two ways out, a continue label and a
 * try-again button, both of which close it with true. The try-again button then runs the listener
 * the caller passed in.
 */
package net.garvetra.tso.ui.screens.dialogs.cofix;

import java.awt.Color;
import java.awt.event.ActionListener;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;

public class CantReachCofixServiceDialog extends UiPopupBox<Boolean> {

	public CantReachCofixServiceDialog(ActionListener actionForTryAgain) {
		super(UiResources.getPanel("popup.cofix.does.not.work"), 30);
		System.out.println("CantReachCofixService");
		panel.setBackground(new Color(0, 0, 0, 99));

		UiLabel labelContinue = (UiLabel) panel.getById("label.continue");
		labelContinue.addActionListener(e -> {
			endModal(true);
		});
		UiButton labelTryAgain = (UiButton) panel.getById("btn.try.again");
		labelTryAgain.addActionListener(e -> {
			endModal(true);
			// Runs only after the popup has closed, and gets a null event, so the caller's
			// listener must not read its event argument.
			actionForTryAgain.actionPerformed(null);
		});

	}

	/**
	 * Only a null or true result closes the popup; a false result is dropped and the popup stays
	 * open.
	 */
	@Override
	public void endModal(Boolean result) {
		if (result == null) {
			super.endModal(result);
		}
		if (result != null && result == true) {
			super.endModal(result);
		}
	}
}
