/*
 * Collects one or more top-up amounts, each with a comment, in a single currency, and presents
 * their sum as the payment amount with zero commission. addAmount grows the list, and getAmount
 * recomputes the total on every call.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class PipoTopupContext implements PaymentContext {
    /**
     * Owned by this context: the list constructor copies the entries in, so later changes to the
     * caller's list do not affect it.
     */
    private List<TopUp> amounts = new ArrayList<>();
    private Currency currency;
    private String loyaltyPhone;
    private String receiptEmail;

    public PipoTopupContext(Currency currency) {
        this.currency = currency;
    }

    public PipoTopupContext(List<TopUp> amounts, Currency currency) {
        this.amounts.addAll(amounts);
        this.currency = currency;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    public List<TopUp> getAmounts() {
        return amounts;
    }

    @Override
    public BigDecimal getCommission() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getAmount() {
        // Sums every entry; an empty list gives zero, and amounts of 100 and 50 give 150.
        BigDecimal res = BigDecimal.ZERO;
        for (TopUp topUp : amounts) {
            res = res.add(topUp.getAmount());
        }

        return res;
    }

    public void addAmount(BigDecimal amount, String comment) {
        // Inserts at index 0, so the newest top-up comes first; the comment is trimmed, so a null
        // comment throws NullPointerException.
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
}
