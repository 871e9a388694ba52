/*
 * Shows a welcome-back popup for a returning loyalty client over a dimmed, semi-transparent
 * backdrop. The public constructor first chains to the protected one for styling, then fills in
 * the client's data through showUserData and wires the actions that close the popup. The continue
 * button, a click anywhere on the panel, Escape and Enter all end it with a null result. Backspace
 * and typed characters are ignored.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.text.NumberFormat;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.common.WelcomeExistingUserDefault;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class WelcomeBackDialog extends UiPopupBox<Void> implements EscapeKeyListener, KeyboardListener, WelcomeExistingUserDefault {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances and built only once, when the class loads, from the main currency,
	 * so it never follows a later change of that currency.
	 */
	private static NumberFormat formatter;

	static {
		formatter = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
	}

	protected WelcomeBackDialog(XmlPanel scheme, int autocloseSeconds) {
		super(scheme, autocloseSeconds);
		// Alpha 85 out of 255 lets the screen behind the popup show through.
		panel.setBackground(new Color(0, 0, 0, 85));
		panel.getById("panel.inner").setBorder(CustomBordersFactory.createFillBackground(Color.white, true));
		System.out.println("open welcome back window end");
	}

	public WelcomeBackDialog(LoyaltyManager.CurrentLoyaltyClient client) {
		// Loads the "popup.welcome.back" layout with an autoclose value of 30 before the client
		// data is written into it.
		this(UiResources.getPanel("popup.welcome.back"), 30);
		showUserData(panel, client);

		final UiButton btnContinue = (UiButton) panel.getById("btn.continue");
		btnContinue.addActionListener(e -> {
			endModal(null);
		});
		panel.addClickListener(x -> {
			endModal(null);
		});
	}

	@Override
	public void onEscapePressed() {
		endModal(null);
	}

	@Override
	public void onBackspace() {

	}

	@Override
	public void onCharacterTyped(char ch) {

	}

	/**
	 * Enter clicks the continue button in code, so it closes the popup through that button's own
	 * listener rather than a separate path.
	 */
	@Override
	public void onEnterPressed() {
		((UiButton) panel.getById("btn.continue")).doClick();
	}

	@Override
	public boolean isPhotoShow() {
		return true;
	}

	/**
	 * Hands out the single class-level formatter instead of building one for each call.
	 */
	@Override
	public NumberFormat getNumberFormat() {
		return formatter;
	}
}
