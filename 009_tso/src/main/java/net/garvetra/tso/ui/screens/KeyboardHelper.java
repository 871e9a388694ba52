/*
 * Drives an on-screen keyboard whose keys come from a UI scheme panel, with character buttons
 * addressed by row and column ids such as btn.2.3. The constructor builds the list of selectable
 * languages, fills the key captions through switchKeyboardLanguage, then wires the shift,
 * language, backspace, character and close controls. Language and shift state live in
 * keyboardLanguage and the shift toggle, and every relabel goes back through
 * switchKeyboardLanguage. Typed characters and backspaces go to the current KeyboardListener,
 * which may be null or replaced later.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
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
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class KeyboardHelper {
    private static final String LABEL_CLOSE = "label.close";
    private static final String BTN_SHIFT = "btn.shift";
    private static final String BTN_BACKSPACE = "btn.backspace";
    private static final String BTN_LANGUAGE = "btn.language";

    private UiCompositePanel keyboardPanel;
    private String keyboardLanguage;
    private KeyboardListener listener;
    /**
     * Distinct language codes that the language button cycles through, in the order they were
     * added.
     */
    private List<String> languages = new ArrayList<>();

    public KeyboardHelper(KeyboardListener listener, UiCompositePanel keyboardPanel, String defLanguage, boolean otherLanguages) {
        this.keyboardPanel= keyboardPanel;
        this.listener = listener;

        // With other languages allowed, each configured locale's language is added once, and
        // English is appended if no locale supplied it, so locales ru, ru, kk give [ru, kk, en];
        // otherwise only the main language is offered.
        if (otherLanguages) {
            for (XmlLocale l: PosConfiguration.getInstance().getLocales()) {
                if (!languages.contains(l.getLanguage())) {
                    languages.add(l.getLanguage());
                }
            }
            if (!languages.contains("en")) {
                languages.add("en");
            }
        } else {
            languages.add(PosConfiguration.getInstance().getMainLanguage());
        }
        // Captions are filled with shift off before any listener is attached.
        switchKeyboardLanguage(defLanguage, false);

        if (otherLanguages && languages.size() > 1) {
            ((UiButton)keyboardPanel.getById(BTN_LANGUAGE)).addActionListener(event -> {
                // Moves to the next language and wraps round: with [ru, kk, en] and en active, n
                // is 2 and (2+1)%3 picks ru. If the active language is not in the list, indexOf
                // gives -1, which is clamped to 0, so the second entry is chosen. The current
                // shift state is kept.
                int n = Math.max(0, languages.indexOf(keyboardLanguage));
                switchKeyboardLanguage(languages.get((n + 1) % languages.size()),
                        ((UiToggleButton)this.keyboardPanel.getById(BTN_SHIFT)).isSelected());
            });
        } else {
            // With a single language, or with other languages off, the language button stays on
            // the panel but is disabled.
            keyboardPanel.getById(BTN_LANGUAGE).setEnabled(false);
        }

        UiToggleButton shift = (UiToggleButton)keyboardPanel.getById(BTN_SHIFT);
        // Toggling shift relabels the keys in the same language, using the toggle's new state.
        shift.addActionListener(event -> switchKeyboardLanguage(keyboardLanguage, ((UiToggleButton) event.getSource()).isSelected()));
        ((UiButton)keyboardPanel.getById(BTN_BACKSPACE)).addActionListener(event -> {
            if (this.listener != null) {
                this.listener.onBackspace();
            }
        });

        UiButton space = (UiButton)keyboardPanel.getById("btn.5.1");
        space.setBorderPainted(true);
        space.setBorder(CustomBordersFactory.createFillBackground(Color.white, true));

        ActionListener keyboardListener = event -> {
            if (this.listener != null) {
                // Sends the first character of the pressed key's action command, so each character
                // key needs a non-empty command.
                this.listener.onCharacterTyped(event.getActionCommand().charAt(0));
            }
        };

        // each row continues until the scheme has no button with the next index
        for (int i = 1; i <= 5; i++) {
            for (int j = 1; ; j++) {
                try {
                    // getById throws UiSchemeErrorException for an id the scheme lacks; that ends
                    // the current row and moves on to the next.
                    UiButton btn = (UiButton) keyboardPanel.getById("btn." + i + "." + j);
                    btn.addActionListener(keyboardListener);
                } catch (UiSchemeErrorException ex) {
                    break;
                }
            }
        }

        // The close label is optional; when it is present, it hides the popup identified by the
        // panel's scheme id.
        try {
            UiLabel l = (UiLabel) keyboardPanel.getById(LABEL_CLOSE);
            l.addActionListener(event -> MainFrame.getInstance().hidePopup(keyboardPanel.getScheme().getId()));
        } catch (UiSchemeErrorException ignored) {}
    }

    public void switchKeyboardLanguage(String language, boolean shift) {
        keyboardLanguage = language;

        UiToggleButton btnShift = (UiToggleButton)keyboardPanel.getById(BTN_SHIFT);
        btnShift.setSelected(shift);

        UiButton btnLang = (UiButton)keyboardPanel.getById(BTN_LANGUAGE);
        // The language button icon is looked up by language code, e.g. icon_lang_en.
        btnLang.setImage(UiResources.getInstance().loadImage("icon_lang_" + keyboardLanguage));

        String[] lines = TextResources.getString("language." + language + ".keyboard" + (shift ? ".shift":"")).split("\n");
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].length(); j++) {
                try {
                    UiButton btn = (UiButton) keyboardPanel.getById("btn." + (i + 1) + "." + (j + 1));
                    btn.setText("" + lines[i].charAt(j));
                } catch (UiSchemeErrorException ex) {
                    break;
                }
            }
        }

        keyboardPanel.repaint();
    }

    /**
     * Only replaces the panel used by later relabels; the listeners added in the constructor stay
     * on the original panel's buttons.
     */
    public void setPanel(UiCompositePanel panel) {
        this.keyboardPanel = panel;
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }
}
