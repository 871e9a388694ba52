/*
 * Describes a basket payment. It holds the basket items, currency, totals and discount, and
 * exposes them through PaymentContext along with a loyalty phone and a receipt email that are set
 * later.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class PayBasketContext implements ScreenContext, PaymentContext {
    private List<BasketModel.BasketItem> basket;
    private Discount basketDiscount;
    private Currency currency;
    private BigDecimal amount;
    private BigDecimal commission;
    private BasketModel model;
    private String loyaltyPhone;
    private String receiptEmail;

    /**
     * Copies the item list and reads amount and commission once, in the model's default currency,
     * so later additions or removals in the model do not change this snapshot.
     */
    public PayBasketContext(BasketModel model) {
        this.model = model;
        basket = new ArrayList<>(model.getItems());
        currency = model.getDefaultCurrency();
        amount = model.getTotalAmount(currency);
        commission = model.getTotalCommission(currency);
        basketDiscount = model.getBasketDiscount();
    }

    public Discount getBasketDiscount() {
        return basketDiscount;
    }

    /**
     * Keeps the given list itself rather than a copy and sets no model, so clearBasket does
     * nothing and the basket discount stays null.
     */
    public PayBasketContext(List<BasketModel.BasketItem> basket,
                            Currency currency, BigDecimal amount, BigDecimal commission) {
        model = null;
        this.basket = basket;
        this.currency = currency;
        this.amount = amount;
        this.commission = commission;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getCommission() {
        return commission;
    }

    public List<BasketModel.BasketItem> getItems() {
        return basket;
    }

    /**
     * Acts only when the context was built from a BasketModel; it clears that model, not this
     * context's own item list.
     */
    public void clearBasket() {
        if (model != null) {
            model.clear();
        }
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

    /**
     * Sums the totals of ShopBasketItem entries only. Shop items of 3.00 and 2.50 plus an item of
     * another kind at 5.00 give 5.50, and an empty basket gives zero.
     */
    public BigDecimal getShopItemsAmount(){
        BigDecimal total = BigDecimal.ZERO;
        for (BasketModel.BasketItem i : basket){
            if (i instanceof BasketModel.ShopBasketItem){
                total = total.add(i.getTotalAmount());
            }
        }

        return total;
    }
}
