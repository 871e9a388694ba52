/*
 * Common contract for screens that take a payment: the amount, commission and currency to charge,
 * plus a settable loyalty phone and receipt email.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.Currency;

public interface PaymentContext extends ScreenContext {
    Currency getCurrency();

    BigDecimal getAmount();

    BigDecimal getCommission();

    String getLoyaltyPhone();

    void setLoyaltyPhone(String loyaltyPhone);

    String getReceiptEmail();

    void setReceiptEmail(String email);
}
