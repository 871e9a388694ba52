/*
 * Pops up a keypad dialog for entering a calendar date as eight digits shown through a ####-##-##
 * pattern. It ends with the parsed Date, or with null on close or escape. The text field holds
 * only the raw digits in yyyyMMdd order. Typing appends a digit, backspace removes the last one,
 * and OK or Enter parse only once the pattern is complete.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class AskDateDialog extends UiPopupBox<Date> implements KeyboardListener, EscapeKeyListener {

    private static final long serialVersionUID = 1L;
    
    private static final String BTN_DELIM    = "btn.delim";
    private static final String BTN_OK       = "btn.ok";
    private static final String BTN_CLEAR    = "btn.clear";
    private static final String POPUP_KEYPAD = "popup.keypad";
    private static final String EDIT_DATE    = "edit.date";
    private static final String BTN_CLOSE    = "btn.close";

    private UiTextField editDate;
    /**
     * One instance per dialog, used both to fill the field from the given date and to parse the
     * entered digits.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private KeypadHelper keypadHelper;

    public AskDateDialog(Date date) {
        super(UiResources.getPanel("popup.dateAsk"), 0);
        ((UiButton)panel.getById(BTN_CLOSE)).addActionListener(e -> endModal(null));
        editDate = (UiTextField)panel.getById(EDIT_DATE);
        editDate.setPattern("####-##-##");
        // The given date seeds all eight digits, so the pattern starts complete and typed digits
        // are ignored until a backspace frees a place.
        editDate.setText(dateFormat.format(date));
        keypadHelper = new KeypadHelper(this, panel.getPanel(POPUP_KEYPAD));
        ((UiButton)panel.getById(BTN_CLEAR)).addActionListener(e -> editDate.setText(""));
        ((UiButton)panel.getById(BTN_OK)).addActionListener(e -> okPressed());
        panel.getById(BTN_DELIM).setVisible(false);
    }

    protected void okPressed() {
        // An incomplete entry is ignored without any message.
        if (!editDate.isPatternComplete()) return;
        try {
            // A parse error is only logged, and the dialog stays open. Strict parsing makes an
            // out-of-range month or day fail instead of rolling over.
            dateFormat.setLenient(false);
            Date result = dateFormat.parse(editDate.getText());
            endModal(result);
        } catch (ParseException e) {
            Main.logger.error("Date parse error", e);
        }
    }

    @Override
    public void onBackspace() {
        String t = editDate.getText();
        // Backspace on empty text does nothing.
        if (!t.isEmpty()) {
            editDate.setText(t.substring(0, t.length()-1));
            editDate.repaint();
        }
    }

    @Override
    public void onCharacterTyped(char character) {
        // Digits beyond the pattern's length are dropped, and non-digits never enter the field.
        if (Character.isDigit(character) && !editDate.isPatternComplete()) {
            editDate.setText(editDate.getText() + character);
            editDate.repaint();
        }
    }

    @Override
    public void onEscapePressed() {
        endModal(null);
    }

    @Override
    public void onEnterPressed() {
        okPressed();
    }
    
}
