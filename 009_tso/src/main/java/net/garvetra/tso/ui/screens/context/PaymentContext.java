/*
 * Contract shared by the payment flows: amount, currency and commission, the loyalty phone and
 * receipt email, bonus and client card values, and the basket model behind the payment, where one
 * exists.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.Currency;

import net.garvetra.tso.ui.screens.models.BasketModel;

public interface PaymentContext extends ScreenContext {
    Currency getCurrency();
    BigDecimal getAmount();
    BigDecimal getCommission();
    String getLoyaltyPhone();
	void setLoyaltyPhone(String string);
    String getReceiptEmail();
    void setReceiptEmail(String receiptEmail);
    void setAmount(BigDecimal totalAmount);
    void setBonusAmount(BigDecimal bonusAmount);
    BigDecimal getBonusAmount();
    String getClientCardID();
    void setClientCardID(String clientCardID);
    void clearBasket();
    BasketModel getModel();
}
