/*
 * Drives a popup keyboard panel for a KeyboardListener. It collects the languages to offer, labels
 * the character keys from a localized layout string for the current language and shift state, and
 * forwards key presses as characters or backspace. It also hides the popup when its close label is
 * pressed. Character keys are found by ids of the form "btn.row.column", and the same ids are used
 * both to label them and to wire them.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.KeyboardListener;

public class KeyboardHelper {
	private UiCompositePanel keyboardPanel;
	private String keyboardLanguage;
	private KeyboardListener listener;
	/**
	 * Distinct languages in cycling order: configured locale languages first, then English if it
	 * is absent.
	 */
	private List<String> languages = new ArrayList<String>();

	public KeyboardHelper(KeyboardListener listener,
			UiCompositePanel keyboardPanel,
			String defLanguage, boolean otherLanguages) {
		this.keyboardPanel = keyboardPanel;
		this.listener = listener;
		if (otherLanguages) {
			for (XmlLocale l : PosConfiguration.getInstance().getLocales())
					if (!languages.contains(l.getLanguage()))
						languages.add(l.getLanguage());
			// English is always offered
			if (!languages.contains("en")) languages.add("en");
		} else {
			languages.add(PosConfiguration.getInstance().getMainLanguage());
		}
		switchKeyboardLanguage(defLanguage, false);

		// Language switching is wired only when there is more than one language; otherwise the
		// button is disabled.
		if (otherLanguages && languages.size() > 1) {
			((UiButton)keyboardPanel.getById("btn.language")).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Example: languages [ru, en] with current ru gives n = 0 and switches to
					// index 1, en. A default language that is not in the list gives -1, which is
					// clamped to 0, so the first press selects index 1. The shift state is kept.
					int n = Math.max(0, languages.indexOf(keyboardLanguage));
					switchKeyboardLanguage(languages.get((n + 1) %
						languages.size()),
						((UiToggleButton)KeyboardHelper.this.keyboardPanel.getById("btn.shift"))
							.isSelected());
				}
			});
		} else {
			keyboardPanel.getById("btn.language").setEnabled(false);
		}

		((UiButton)keyboardPanel.getById("btn.shift")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Relabels the keys in the current language with the toggle's new state.
				switchKeyboardLanguage(keyboardLanguage, ((UiToggleButton)e.getSource()).isSelected());
			}
		});

		((UiButton)keyboardPanel.getById("btn.backspace")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (KeyboardHelper.this.listener != null)
					KeyboardHelper.this.listener.onBackspace();
			}
		});

		// One listener is shared by every character key; the character sent is the first character
		// of the event's action command.
		final ActionListener keyboardListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (KeyboardHelper.this.listener != null)
					KeyboardHelper.this.listener.onCharacterTyped(e.getActionCommand().charAt(0));
			}
		};

		// Each row's buttons are wired until the first missing column
		for (int i = 1; i <= 5; i++) {
			// The column loop has no upper bound and ends at the first id that getById rejects
			// with UiSchemeErrorException; the rows are fixed at 1 to 5.
			for (int j = 1; ; j++) {
				try {
					UiButton btn = (UiButton)keyboardPanel.getById("btn." + i + "." + j);
					btn.addActionListener(keyboardListener);
				} catch (UiSchemeErrorException e) {
					break;
				}
			}
		}

		// The close label is optional; a panel without it simply has no close action here.
		try {
			UiLabel l = (UiLabel)keyboardPanel.getById("label.close");
			l.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainFrame.getInstance().hidePopup(keyboardPanel.getScheme().getId());
				}
			});
		} catch (UiSchemeErrorException e) {
			// The label was not found
		}
	}

	/**
	 * The layout string comes from "language.<lang>.keyboard", with ".shift" appended when
	 * shifted, and is split on newlines into rows. For example, "qwe\nasd" puts 'q' on btn.1.1 and
	 * 'd' on btn.2.3, and characters beyond a row's last button are skipped.
	 */
	public void switchKeyboardLanguage(String language, boolean shift) {
		keyboardLanguage = language;

		// Unlike the character keys, the shift and language buttons are looked up without a catch,
		// so the panel must provide them.
		UiToggleButton btnShift = (UiToggleButton)keyboardPanel.getById("btn.shift");
		btnShift.setSelected(shift);

		UiButton btnLang = (UiButton)keyboardPanel.getById("btn.language");
		btnLang.setImage(UiResources.getInstance().loadImage("icon_lang_" + keyboardLanguage));

		String s = TextResources.getString("language." + language + ".keyboard" + (shift ? ".shift" : ""));
		String[] lines = s.split("\n");
		for (int i = 0; i < lines.length; i++) {
			for (int j = 0; j < lines[i].length(); j++) {
				try {
					UiButton btn = (UiButton)keyboardPanel.getById("btn." + (i + 1) + "." + (j + 1));
					btn.setText("" + lines[i].charAt(j));
				} catch (UiSchemeErrorException e1) {
					break;
				}
			}
		}
		keyboardPanel.repaint();
	}
}
