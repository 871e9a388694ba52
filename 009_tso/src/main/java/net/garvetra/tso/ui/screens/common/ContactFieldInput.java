/*
 * Drives a phone-number entry field on a payment screen. setView selects the phone button, applies
 * the phone pattern and fills the field from the context. setListenersToButton wires the button
 * and the field so that each one opens the phone keyboard popup. The implementing screen supplies
 * the button, field, navigator, context and keyboard name through the abstract getters.
 */
package net.garvetra.tso.ui.screens.common;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.screens.context.PaymentContext;

public interface ContactFieldInput {

    default void setListenersToButton() {
        UiButton btnPhone = getBtnPhone();
        UiTextField textField = getTextField();
        // On a click, the field's current text is stored as the context's receipt email before
        // setPhone replaces that text.
        btnPhone.addActionListener(e -> {
            btnPhone.setSelected(true);
            getContext().setReceiptEmail(getTextField().getText());
            textField.setPattern(CurrencyManager.getPhoneStartsWithPattern());
            setPhone();
            textField.repaint();
            // The keyboard opens only for an enabled field; a disabled field still gets its
            // pattern and text.
            if (textField.isEnabled()) {
                getNavigator().showPopup(getPhoneKeyboard());
            }
        });

        textField.addActionListener(e -> {
            if (textField.isEnabled()) {
                getNavigator().showPopup(getPhoneKeyboard());
            }
        });
    }

    /**
     * Takes the loyalty phone, or the configured prefix when there is none or it is just "+", and
     * extracts the editable part under the phone pattern. getContext() must be non-null here.
     */
    default void setPhone() {
        String phone = getContext().getLoyaltyPhone() != null ? getContext().getLoyaltyPhone() : CurrencyManager.getPhoneStartsWithFormat();

        if ("+".equals(phone)) {
            phone = CurrencyManager.getPhoneStartsWithFormat();
        }

        getTextField().setText(Utils.extractValueFromMergedPattern(CurrencyManager.getPhoneStartsWithPattern(), phone));
    }

    default void setView() {
        UiButton btnPhone = getBtnPhone();
        UiTextField textField = getTextField();
        btnPhone.setSelected(true);
        textField.setPattern(CurrencyManager.getPhoneStartsWithPattern());
        updateContextData();
    }

    default void updateContextData() {
        // With no context the field is left untouched.
        if (getContext() == null) return;
        setPhone();
        UiTextField textField = getTextField();
        if (getContext().getLoyaltyPhone() != null) {
            textField.setPattern(CurrencyManager.getPhoneStartsWithPattern());
            textField.setText(Utils.extractValueFromMergedPattern(CurrencyManager.getPhoneStartsWithPattern(), getContext().getLoyaltyPhone()));
        }
        textField.repaint();
    }

    UiToggleButton getBtnPhone();

    UiTextField getTextField();

    ScreenNavigator getNavigator();

    PaymentContext getContext();

    String getPhoneKeyboard();
}
