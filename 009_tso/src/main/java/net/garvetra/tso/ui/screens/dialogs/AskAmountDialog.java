/*
 * Pops up a keypad dialog that asks for a positive money amount in a given currency. It ends with
 * an AmountValue, or with null on close or escape. The amount is a whole count of minor units,
 * shown in the text field with the currency's fraction digits. Every key handler reads that count
 * back from the text, changes it and writes it out again, so the text field holds the only state.
 * Typed digits shift in from the right, as on a cash register.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeypadHelper;

public class AskAmountDialog extends UiPopupBox<AmountValue> implements KeyboardListener, EscapeKeyListener {

    private static final long serialVersionUID = 1L;
    
    private static final String BTN_DELIM    = "btn.delim";
    private static final String BTN_OK       = "btn.ok";
    private static final String BTN_CLEAR    = "btn.clear";
    private static final String POPUP_KEYPAD = "popup.keypad";
    private static final String EDIT_AMOUNT  = "edit.amount";
    private static final String BTN_CLOSE    = "btn.close";
    private static final String LABEL_ENTER  = "label.enter";

    private Currency currency;
    private NumberFormat numberFormat;
    private UiTextField editAmount;
    private KeypadHelper keypadHelper;

    public AskAmountDialog(Currency currency) {
        this(currency, null, BigDecimal.ZERO);
    }

    public AskAmountDialog(Currency currency, String label, BigDecimal defaultAmount) {
        super(UiResources.getPanel("popup.amountAsk"), 0);
        this.currency = currency;
        if (label != null) {
            ((UiLabel)panel.getById(LABEL_ENTER)).setText(label);
        }
        ((UiButton)panel.getById(BTN_CLOSE)).addActionListener(e -> endModal(null));
        numberFormat = CurrencyManager.getPriceFormater(currency);
        // Fixing both the minimum and maximum fraction digits to the currency's default makes 5
        // minor units with two digits show as 0.05, never shortened or padded.
        numberFormat.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        numberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        editAmount = (UiTextField)panel.getById(EDIT_AMOUNT);
        keypadHelper = new KeypadHelper(this, panel.getPanel(POPUP_KEYPAD));
        ((UiButton)panel.getById(BTN_CLEAR)).addActionListener(e -> setCurrentAmount(0));
        ((UiButton)panel.getById(BTN_OK)).addActionListener(e -> acceptAmount());
        panel.getById(BTN_DELIM).setVisible(false);
        // Converts the default amount to minor units: 12.34 with two fraction digits becomes 1234,
        // and longValue drops any digits beyond the currency's precision.
        setCurrentAmount(defaultAmount.multiply(
            new BigDecimal(BigInteger.valueOf((long)Math.pow(10, currency.getDefaultFractionDigits())))).longValue());
    }

    @Override
    public void onBackspace() {
        // Backspace drops the last minor digit by integer division: 1234 becomes 123, shown as
        // 1.23.
        setCurrentAmount(getCurrentAmount() / 10);
    }

    @Override
    public void onCharacterTyped(char character) {
        if (Character.isDigit(character)) {
            // A typed digit shifts in from the right: 123 followed by 4 gives 1234, shown as
            // 12.34.
            setCurrentAmount(getCurrentAmount()*10+Character.digit(character, 10));
        }
    }

    @Override
    public void onEscapePressed() {
        endModal(null);
    }

    @Override
    public void onEnterPressed() {
        acceptAmount();
    }

    private void acceptAmount() {
        BigDecimal value = new BigDecimal(BigInteger.valueOf(getCurrentAmount()), currency.getDefaultFractionDigits());
        // A zero amount is ignored and the dialog stays open.
        if (value.compareTo(BigDecimal.ZERO) > 0) {
            endModal(new AmountValue(value));
        }
    }

    protected long getCurrentAmount() {
        NumberFormat fmt = CurrencyManager.getCurrencyFormat(currency);
        try {
            // Parses the shown text through a double and rounds to the nearest minor unit, so
            // 12.34 gives 1234 even if the double product is slightly off. Text that does not
            // parse counts as zero.
            return Math.round(fmt.parse(editAmount.getText()).doubleValue()*Math.pow(10, currency.getDefaultFractionDigits()));
        } catch (ParseException e) {
            return 0;
        }
    }

    protected void setCurrentAmount(long amount) {
        String text = numberFormat.format(amount/Math.pow(10, currency.getDefaultFractionDigits()));
        editAmount.setText(text);
        editAmount.repaint();
    }
        
}
