/*
 * Payment context for a list of top-ups, each an amount with a comment. The payment amount is
 * their sum, and commission and bonus are always zero. It has no basket or client card, so the
 * related setters have no effect and getModel returns null.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.ui.screens.models.BasketModel;

public class PipoTopupContext implements PaymentContext {
    private List<TopUp> amounts = new ArrayList<>();
    private Currency currency;
    private String loyaltyPhone;
    private String receiptEmail;

    public PipoTopupContext(Currency currency) {
        this.currency = currency;
    }

    public PipoTopupContext(List<TopUp> amounts, Currency currency) {
        // Copies the given top-ups into this object's own list, so later changes to the argument
        // list are not seen.
        this.amounts.addAll(amounts);
        this.currency = currency;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    /**
     * Returns the live list, so a caller that changes it also changes what getAmount returns.
     */
    public List<TopUp> getAmounts() {
        return amounts;
    }

    @Override
    public BigDecimal getCommission() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getAmount() {
        // Sums without rounding: top-ups of 100 and 50.5 give 150.5, and an empty list gives ZERO.
        BigDecimal res = BigDecimal.ZERO;
        for (TopUp topUp : amounts) {
            res = res.add(topUp.getAmount());
        }
        return res;
    }

    public void addAmount(BigDecimal amount, String comment) {
        // Inserts at the front, so the newest top-up comes first. The comment is trimmed and must
        // be non-null.
        amounts.add(0, new TopUp(amount, comment.trim()));
    }

    @Override
    public String getLoyaltyPhone() {
        return loyaltyPhone;
    }

    @Override
    public void setLoyaltyPhone(String loyaltyPhone) {
        this.loyaltyPhone = loyaltyPhone;
    }

    @Override
    public String getReceiptEmail() {
        return receiptEmail;
    }

    @Override
    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public static class TopUp {
        private BigDecimal amount;
        private String comment;

        public TopUp(BigDecimal amount, String comment) {
            this.amount = amount;
            this.comment = comment;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getComment() {
            return comment;
        }
    }

    @Override
    public void setAmount(BigDecimal totalAmount) { }

    @Override
    public void setBonusAmount(BigDecimal bonusAmount) { }

    @Override
    public BigDecimal getBonusAmount() {
        return BigDecimal.ZERO;
    }

    @Override
    public String getClientCardID() {
        return "";
    }

    @Override
    public void setClientCardID(String clientCardID) {

    }

    @Override
    public void clearBasket() { }

    @Override
    public BasketModel getModel() {
        return null;
    }
}
