/*
 * Describes an immediate purchase of one shop item in some quantity. It acts as the
 * PaymentContext, with the item's currency, price times quantity as the amount and no commission,
 * and it carries the item's alcohol codes.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Set;

import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.dto.DtoShopItem;

/** quantity should be positive !!! */
public class QuickBuyContext implements ScreenContext, PaymentContext {

    private DtoShopItem item;
    private int quantity;
    private Set<AlcoholInfo> alcoholCodes;
    private String loyaltyPhone;
    private String receiptEmail;

    public QuickBuyContext(DtoShopItem item, int quantity, Set<AlcoholInfo> alcoholCodes) {

        // Rejects a zero quantity, and a price of zero or below, with IllegalArgumentException; a
        // null item or a null price throws NullPointerException here instead.
        if (quantity == 0 || item.getPrice().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Incorrect");
        } else {
            this.item = item;
            this.quantity = quantity;
            this.alcoholCodes = alcoholCodes;
        }
    }

    @Override
    public Currency getCurrency() {
        return Currency.getInstance(item.getCurrency());
    }

    @Override
    public BigDecimal getAmount() {
        // Recomputed on each call from the item's current price; a price of 2.50 with quantity 3
        // gives 7.50.
        return item.getPrice().multiply(new BigDecimal(quantity));
    }

    public DtoShopItem getItem() {
        return item;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public BigDecimal getCommission() {
        return BigDecimal.ZERO;
    }

    public Set<AlcoholInfo> getAlcoholCodes() {
        return alcoholCodes;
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
}
