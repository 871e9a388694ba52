/*
 * Wires a numeric keypad panel from a UI scheme to a KeyboardListener. The digit, delimiter and
 * plus keys send the first character of their action command, while enter, triple zero, backspace
 * and close have their own handlers. Only the ten digit buttons are required; each other control
 * is skipped when the scheme lacks it.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.KeyboardListener;

public class KeypadHelper {
	private static final String LABEL_CLOSE = "label.close";
	private static final String BTN_BACKSPACE = "btn.backspace";
	private static final String BTN_PLUS = "btn.plus";
	private static final String BTN_DELIM = "btn.delim";
	
	private KeyboardListener listener;
	private UiCompositePanel panel;
	
	public KeypadHelper(KeyboardListener listener, UiCompositePanel keypadPanel) {
		// The panel field must be set before the digit loop below reads it.
		setListener(listener);
		setPanel(keypadPanel);
		
		ActionListener keyListener = event -> {
			if (this.listener != null) {
				this.listener.onCharacterTyped(event.getActionCommand().charAt(0));
			}
		};
		
		// Buttons btn.0 to btn.9 must all exist; a missing one lets UiSchemeErrorException escape
		// the constructor.
		for (int i = 0; i < 10; i++) {
			UiButton keyButton = (UiButton) panel.getById("btn." + i);
			keyButton.addActionListener(keyListener);
		}
		
		try {
			((UiButton)panel.getById(BTN_DELIM)).addActionListener(keyListener);
		} catch (UiSchemeErrorException ignored) {}

		try {
			((UiButton)panel.getById(BTN_PLUS)).addActionListener(keyListener);
		} catch (UiSchemeErrorException ignored) {}

		try {
			((UiButton)panel.getById("btn.enter")).addActionListener(event -> {
				if (this.listener != null) {
					this.listener.onEnterPressed();
				}
			});
		} catch (UiSchemeErrorException ignored) {}

		try {
			((UiButton)panel.getById("btn.000")).addActionListener(event -> {
				if (this.listener != null) {
					for (int i = 0; i < 3; i++) {
						this.listener.onCharacterTyped('0');
					}
				}
			});
		} catch (UiSchemeErrorException ignored) {}

		try {
			((UiButton)panel.getById(BTN_BACKSPACE)).addActionListener(event -> {
				if (this.listener != null) {
					this.listener.onBackspace();
				}
			});
		} catch (UiSchemeErrorException ignored) {}

		try {
			// The close handler captures the constructor argument rather than the field, so it
			// hides the popup of the panel passed in here even after setPanel.
			UiLabel l = (UiLabel)keypadPanel.getById(LABEL_CLOSE);
			l.addActionListener(event -> MainFrame.getInstance().hidePopup(keypadPanel.getScheme().getId()));
		} catch(UiSchemeErrorException ignored) {}
	}
	
	public void setListener(KeyboardListener listener) {
		this.listener = listener;
	}

	public void setPanel(UiCompositePanel panel) {
		this.panel = panel;
	}
	
}
