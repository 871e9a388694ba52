/*
 * Collects a decimal quantity or weight in a modal popup and returns it as a BigDecimal. Text
 * reaches the field from the physical keyboard through the KeyboardListener callbacks, from the
 * minus and plus buttons, and from the keypad panel handed to KeypadHelper. The close label, the
 * apply button and Enter all go through closeModal, which parses the field, while Escape returns
 * one directly. The isWeight flag is read only in showModal, so the constructor sets it before the
 * dialog is shown.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.math.BigDecimal;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class InputWeightDialog extends UiPopupBox<BigDecimal> implements EscapeKeyListener, KeyboardListener {

	PosConfiguration config;
	UiTextField inputWeight;
	UiButton btnApply;
	/**
	 * Decides whether the keypad's decimal-separator button is shown; typed '.' or ',' are
	 * accepted either way.
	 */
	boolean isWeight = false;

	protected InputWeightDialog(XmlPanel scheme, int autocloseSeconds) {
		super(scheme, autocloseSeconds);
		config = Main.findService(PosConfiguration.class);
	}
	
	public InputWeightDialog(String currentValue, boolean isWeight) {
		this(UiResources.getPanel("popup.input.weight"), 0);
		panel.setBackground(new Color(0, 0, 0, 90));
		System.out.println("InputWeightDialog created");
		// The keypad panel is shown only when the configuration asks for an on-screen keyboard.
		panel.getById("popup.keypad.type.count").setVisible(config.useScreenKeyboard());
		((UiLabel) panel.getById("label.close")).addActionListener((e) -> {
			closeModal();
		});
		inputWeight = (UiTextField) panel.getById("input.weight");
		if (currentValue != null) {
			inputWeight.setText(currentValue);
		}
		btnApply = ((UiButton) panel.getById("btn.apply"));
		btnApply.addActionListener((e) -> {
			closeModal();
		});
		((UiButton) panel.getById("btn.quantity.minus")).addActionListener((e) -> {
			// Steps down by one but not below 1: currentNumber turns "2,5" into 2.5, so the field
			// becomes "1.5", and an empty field gives max(-1, 1), shown as "1.0".
			inputWeight.setText(""+Math.max(currentNumber()-1, 1));
			inputWeight.repaint();
		});
		((UiButton) panel.getById("btn.quantity.plus")).addActionListener((e) -> {
			// Steps up by one, capped at 500: "499.5" becomes "500.0".
			inputWeight.setText(""+Math.min(currentNumber()+1, 500));
			inputWeight.repaint();
		});
		this.isWeight = isWeight;
		new KeypadHelper(this, (UiCompositePanel) panel.getById("popup.keypad.type.count"));
	}

	private double currentNumber() {
		String text = inputWeight.getText().replace(',', '.');
		return text.isEmpty() ? 0 : Double.valueOf(text);
	}

	/**
	 * Commas become dots before parsing, and an empty field yields one instead of zero.
	 */
	private void closeModal() {
		if (!inputWeight.getText().isEmpty()) {
			endModal(new BigDecimal(inputWeight.getText().replace(',', '.')));
		} else {
			endModal(BigDecimal.ONE);
		}
	}

	@Override
	public BigDecimal showModal() {
		System.out.println("InputWeightDialog show modal");
		final TsoPanel panelKeyPad = (TsoPanel) panel.getById("popup.keypad.type.count");
		panelKeyPad.getById("btn.delim").setVisible(isWeight);
		return super.showModal();
	}
	
	@Override()
	public void endModal(BigDecimal result) {
		System.out.println("InputWeightDialog end modal");
		super.endModal(result);
	}

	@Override
	public void onBackspace() {
		if (!inputWeight.getText().isEmpty()) {
			inputWeight.setText(inputWeight.getText().substring(0, inputWeight.getText().length() - 1));
			inputWeight.repaint();
		}
	}

	@Override
	public void onCharacterTyped(char ch) {
		if (Character.isDigit(ch) || ch == '.' || ch == ',') {
			// A separator is refused when that same character is already in the text.
			if (inputWeight.getText().indexOf(ch) >= 0 && (ch == '.' || ch == ',')) {
				return;
			}
			inputWeight.setText(inputWeight.getText() + ch);
			inputWeight.repaint();
		}
	}

	@Override
	public void onEnterPressed() {
		closeModal();
	}

	/**
	 * Escape returns one without reading the field.
	 */
	@Override
	public void onEscapePressed() {
		endModal(BigDecimal.ONE);
	}

}
