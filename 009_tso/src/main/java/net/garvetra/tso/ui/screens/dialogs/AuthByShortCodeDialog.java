/*
 * Shows a single keypad popup for entering a seven-digit short code and looks up a loyalty client
 * with it. Typed digits and backspace edit the field and enable the enter button only at exactly
 * seven characters. The enter button runs the lookup in the background and ends with true when a
 * client is found, or shows a warning otherwise. getAuthByShortCodeDialog creates the dialog once
 * and resets field, warning and button on every call before returning it.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class AuthByShortCodeDialog extends UiPopupBox<Boolean> implements KeyboardListener, TabKeyListener {

	UiTextField inputShortCode;
	UiLabel labelWarning;
	UiButton btnEnter;
	ScreenNavigator navi;
	PosConfiguration config;
	LoyaltyManager loyaltyMan;
	KeypadHelper khelper;
	/**
	 * Shared instance; the constructor is private, so the factory method is the only way to get
	 * the dialog.
	 */
	static AuthByShortCodeDialog dialog;

	public static AuthByShortCodeDialog getAuthByShortCodeDialog() {
		if (dialog == null) {
			dialog = new AuthByShortCodeDialog();
		}
		dialog.inputShortCode.setText("");
		dialog.inputShortCode.repaint();
		dialog.labelWarning.setVisible(false);
		dialog.btnEnter.setEnabled(false);

		return dialog;
	}

	private AuthByShortCodeDialog() {
		super(UiResources.getPanel("dialog.auth.by.short.code"), 30);

		// The translucent backdrop is set only when isSmallRpiWindow reports false.
		if (!UiResources.getInstance().isSmallRpiWindow())
			panel.setBackground(new Color(0, 0, 0, 85));

		navi = Main.findService(ScreenNavigator.class);
		loyaltyMan = Main.findService(LoyaltyManager.class);
		config = Main.findService(PosConfiguration.class);
		UiLabel close = (UiLabel)panel.getById("label.close");
		close.addActionListener(e-> endModal(false));

		khelper = new KeypadHelper(this, panel.getPanel("panel.keypad"));
		inputShortCode = (UiTextField)panel.getById("input.promo.code");
		inputShortCode.addActionListener(e -> inputShortCode.setSelected(true));
		labelWarning = (UiLabel)panel.getById("label.promo.warning");
		btnEnter = (UiButton)panel.getPanel("panel.keypad").getById("btn.enter");
		btnEnter.setEnabled(false);
		btnEnter.addActionListener(e -> findClient());
	}

	@Override
	public void onTabPressed(boolean shift) {
		activity();
	}
	@Override
	public void endModal(Boolean result) {
		// A null result is passed on as false, so callers always receive a Boolean.
		if (result == null) {
			super.endModal(false);
		}
		else {
			super.endModal(result);
		}
		// The field is cleared after the modal ends; the factory clears it again on the next
		// fetch.
		inputShortCode.setText("");
	}	
	
	@Override
	public void onBackspace() {
		String t = inputShortCode.getText();
		if (t.length() > 0) {
			inputShortCode.setText(t.substring(0, t.length() - 1));
		}
		// Going from seven characters down to six disables enter again.
		btnEnter.setEnabled(inputShortCode.getText().length() == 7);
		activity();
	}

	@Override
	public void onCharacterTyped(char ch) {
		// Non-digits are ignored and input stops at seven digits, so an eighth digit typed after
		// 1234567 leaves the text unchanged.
		if (Character.isDigit(ch) && inputShortCode.getText().length() < 7) inputShortCode.setText(inputShortCode.getText() + ch);
		btnEnter.setEnabled(inputShortCode.getText().length() == 7);
		activity();
	}
	
	@Override
	public void onEnterPressed() {}

	private void findClient() {
		String code = inputShortCode.getText();
		// An empty code shows the incorrect-code warning without starting a lookup.
		if (code == null || code.isEmpty()) {
			labelWarning.setText(TextResources.getString("captions.incorrect.short.code"));
			labelWarning.setVisible(true);
		} else {
			BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {
				@Override
				public Boolean run() throws Exception {
					// The lookup result is handed to success, and any thrown exception to
					// exception.
					return loyaltyMan.findClientByCode(code);
				}

				@Override
				public void success(Boolean isClientFound) {
					Main.logger.debug("Success, client is found {}", isClientFound);
					if (isClientFound) {
						endModal(true);
					} else {
						labelWarning.setText(TextResources.getString("promo.coupon.client.not.found"));
						labelWarning.setVisible(true);
					}
				}

				@Override
				public void exception(Exception e) {
					// Errors are only logged, so the dialog stays open and no warning is shown.
					Main.logger.error("Exception {}", e.getLocalizedMessage());
				}
			});
		}		
	}
}
