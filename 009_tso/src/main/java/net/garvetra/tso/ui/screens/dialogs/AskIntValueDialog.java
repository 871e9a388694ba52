/*
 * Pops up a keypad dialog that asks for a whole number. It ends with the number as an Integer, or
 * with null on close or escape. It reuses the amount popup layout with the delimiter key hidden
 * and keeps no number of its own: every handler parses the current text, changes the value and
 * writes it back formatted. Unlike the amount dialog, zero is accepted.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.text.NumberFormat;
import java.text.ParseException;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class AskIntValueDialog extends UiPopupBox<Integer> implements KeyboardListener, EscapeKeyListener {

    private static final long serialVersionUID = 1L;
    
    private static final String BTN_DELIM    = "btn.delim";
    private static final String BTN_OK       = "btn.ok";
    private static final String BTN_CLEAR    = "btn.clear";
    private static final String POPUP_KEYPAD = "popup.keypad";
    private static final String EDIT_AMOUNT  = "edit.amount";
    private static final String BTN_CLOSE    = "btn.close";
    private static final String LABEL_ENTER  = "label.enter";

    private NumberFormat numberFormat;
    private UiTextField editValue;
    private KeypadHelper keypadHelper;

    public AskIntValueDialog(String label, int defaultValue) {
        super(UiResources.getPanel("popup.amountAsk"), 0);
        if (label != null) {
            ((UiLabel)panel.getById(LABEL_ENTER)).setText(label);
        }
        ((UiButton)panel.getById(BTN_CLOSE)).addActionListener(e -> endModal(null));
        // The default integer format groups digits by locale, so 1234567 may show as 1,234,567;
        // parse reads that grouping back.
        numberFormat = NumberFormat.getIntegerInstance();
        editValue = (UiTextField)panel.getById(EDIT_AMOUNT);
        keypadHelper = new KeypadHelper(this, panel.getPanel(POPUP_KEYPAD));
        ((UiButton)panel.getById(BTN_CLEAR)).addActionListener(e -> setCurrentValue(0));
        ((UiButton)panel.getById(BTN_OK)).addActionListener(e -> acceptValue());
        panel.getById(BTN_DELIM).setVisible(false);
        setCurrentValue(defaultValue);
    }

    @Override
    public void onBackspace() {
        // Backspace drops the last digit by integer division: 123 becomes 12, and 0 stays 0.
        setCurrentValue(getCurrentValue() / 10);
    }

    @Override
    public void onCharacterTyped(char character) {
        if (Character.isDigit(character)) {
            // Appends a digit: 12 followed by 3 becomes 123. A digit that would exceed the int range
            // is ignored.
            int current = getCurrentValue();
            int digit = Character.digit(character, 10);
            // Rearranging current*10+digit <= MAX_VALUE this way avoids computing an overflowing
            // product: from 214748364, digit 7 passes and digit 8 does not.
            if (current <= (Integer.MAX_VALUE - digit) / 10) {
                setCurrentValue(current*10+digit);
            }
        }
    }

    @Override
    public void onEscapePressed() {
        endModal(null);
    }

    @Override
    public void onEnterPressed() {
        acceptValue();
    }

    private void acceptValue() {
        // No range check here, so zero or the seeded default is returned as it is.
        endModal(getCurrentValue());
    }

    protected int getCurrentValue() {
        try {
            // Text that does not parse counts as zero, and intValue truncates any fraction the
            // parser finds.
            return numberFormat.parse(editValue.getText()).intValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    protected void setCurrentValue(int amount) {
        editValue.setText(numberFormat.format(amount));
        editValue.repaint();
    }
        
}
