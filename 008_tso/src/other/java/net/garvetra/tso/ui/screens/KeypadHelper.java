/*
 * Wires a numeric keypad panel to a KeyboardListener. Keys btn.0 to btn.9 are required, while the
 * delimiter, plus, triple-zero, backspace and close controls are each optional. Each press is
 * forwarded as a character or a backspace, and the close label hides the popup.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.KeyboardListener;

public class KeypadHelper {
	/**
	 * May be null; every handler checks it before forwarding.
	 */
	private KeyboardListener listener;
	private UiCompositePanel panel;

	public KeypadHelper(KeyboardListener listener, final UiCompositePanel keypadPanel) {
		this.listener = listener;
		this.panel = keypadPanel;

		ActionListener keyListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (KeypadHelper.this.listener != null)
					KeypadHelper.this.listener.onCharacterTyped(e.getActionCommand().charAt(0));
			}
		};

		// The digit buttons are looked up without a catch, so a panel missing any of them fails
		// construction.
		for (int i = 0; i < 10; i++)
			((UiButton)panel.getById("btn." + i)).addActionListener(keyListener);
		try {
			((UiButton)panel.getById("btn.delim")).addActionListener(keyListener);
		} catch (UiSchemeErrorException ignore) {}

		try {
			((UiButton)panel.getById("btn.plus")).addActionListener(keyListener);
		} catch (UiSchemeErrorException ignore) {}

		try {
			((UiButton)panel.getById("btn.000")).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Sends three separate '0' characters; typing 12 and then this key yields
					// 12000.
					if (KeypadHelper.this.listener != null)
						for (int i = 0; i < 3; i++)
							KeypadHelper.this.listener.onCharacterTyped('0');
				}
			});
		} catch (UiSchemeErrorException ignore) {}

		try {
			((UiButton)panel.getById("btn.backspace")).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (KeypadHelper.this.listener != null)
						KeypadHelper.this.listener.onBackspace();
				}
			});
		} catch (UiSchemeErrorException ignore) {}

		try {
			UiLabel l = (UiLabel)keypadPanel.getById("label.close");
			l.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.getInstance().hidePopup(keypadPanel.getScheme().getId());
				}
			});
		} catch (UiSchemeErrorException e) {
			// The label was not found
		}
	}
}
