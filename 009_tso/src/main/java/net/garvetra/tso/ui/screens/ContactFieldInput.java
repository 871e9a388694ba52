/*
 * Switches one text field between taking a loyalty phone number and a receipt email for a payment
 * context, keeping whatever was typed in the mode being left. The implementor supplies the two
 * toggle buttons, the field, the navigator, the context and the popup ids of a phone keyboard and
 * an email keyboard. setView sets the starting mode, and setListenersToButton wires the switching.
 * Phone mode puts the phone pattern on the field and fills it through setPhone, while email mode
 * removes the pattern. Each switch shows the matching keyboard popup and hides the other one.
 */
package net.garvetra.tso.ui.screens;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.screens.context.PaymentContext;

public interface ContactFieldInput {

    UiToggleButton getBtnEmail();
    UiToggleButton getBtnPhone();
    UiTextField getTextField();
    ScreenNavigator getNavigator();
    PaymentContext getContext();
    String getPhoneKeyboard();
    String getEmailKeyboard();

    default void setListenersToButton() {
        getBtnEmail().addActionListener(e -> {
            // The old mode is read before the selection changes, so the text is saved as a phone
            // only when leaving phone mode; clicking email while already in email mode does not
            // store the email as a phone.
            boolean wasPhone = getBtnPhone().isSelected();
            getBtnEmail().setSelected(true);
            getBtnPhone().setSelected(false);
            if (wasPhone) {
                getContext().setLoyaltyPhone(getTextField().getText());
            }
            // Without a pattern the field accepts free email text.
            getTextField().setPattern(null);
            getTextField().setText(getContext().getReceiptEmail() != null ? getContext().getReceiptEmail() : "");
            getTextField().repaint();
            getNavigator().showPopup(getEmailKeyboard());
            getNavigator().hidePopup(getPhoneKeyboard());
        });
        getBtnPhone().addActionListener(e -> {
            boolean wasEmail = getBtnEmail().isSelected();
            getBtnEmail().setSelected(false);
            getBtnPhone().setSelected(true);
            if (wasEmail) {
                getContext().setReceiptEmail(getTextField().getText());
            }
            getTextField().setPattern(CurrencyManager.getPhoneStartsWithPattern());
            setPhone();
            getTextField().repaint();
            getNavigator().showPopup(getPhoneKeyboard());
            getNavigator().hidePopup(getEmailKeyboard());
        });
        // Tapping the field reopens whichever keyboard fits the current mode.
        getTextField().addActionListener(e -> {
            if (getBtnPhone().isSelected()) {
                getNavigator().showPopup(getPhoneKeyboard());
                getNavigator().hidePopup(getEmailKeyboard());
            } else {
                getNavigator().showPopup(getEmailKeyboard());
                getNavigator().hidePopup(getPhoneKeyboard());
            }
        });
    }

    default void setPhone() {
        // With no stored phone, the field starts from the phone prefix format; a stored value of
        // only "+" is treated as empty in the same way.
        String phone = getContext().getLoyaltyPhone() != null ? getContext().getLoyaltyPhone() : CurrencyManager.getPhoneStartsWithFormat();
        if ("+".equals(phone)) {
            phone = CurrencyManager.getPhoneStartsWithFormat();
        }
        getTextField().setText(Utils.extractValueFromMergedPattern(CurrencyManager.getPhoneStartsWithPattern(), phone));
    }

    /**
     * Phone mode is the default, and a stored phone wins over a stored email when both are set;
     * email mode is chosen only when there is an email and no phone.
     */
    default void setView() {
        getBtnPhone().setSelected(true);
        getTextField().setPattern(CurrencyManager.getPhoneStartsWithPattern());
        setPhone();
        getBtnEmail().setSelected(false);
        if (getContext().getLoyaltyPhone() != null) {
            getTextField().setPattern(CurrencyManager.getPhoneStartsWithPattern());
            getTextField().setText(Utils.extractValueFromMergedPattern(CurrencyManager.getPhoneStartsWithPattern(), getContext().getLoyaltyPhone()));
        } else if (getContext().getReceiptEmail() != null) {
            getTextField().setPattern(null);
            getTextField().setText(getContext().getReceiptEmail());
            getBtnPhone().setSelected(false);
            getBtnEmail().setSelected(true);
        }
        getTextField().repaint();
    }

}
