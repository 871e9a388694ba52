/*
 * Payment context for paying a basket. At construction it snapshots the basket model's items,
 * default currency, total amount, commission and discount. It then takes the contact details,
 * bonus and client card chosen during payment. Amount and bonus are rounded to the currency's
 * fraction digits when read, and clearBasket empties the backing model. A second constructor takes
 * ready values and no model.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.CustomBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;

public class PayBasketContext implements ScreenContext, PaymentContext {
    private List<AbstractShopBasketItem> basket;
    private Currency currency;
    private BigDecimal amount;
    private BigDecimal bonusAmount = BigDecimal.ZERO;

    private BigDecimal commission;
    public BasketModel model;

    private String loyaltyPhone;
    private String receiptEmail;
    private Discount basketDiscount;
    private String clientCardID = "";

    public PayBasketContext(BasketModel model) {
        this.model = model;
        // Copies the item list, so later adds or removals in the model do not change this
        // context's items; the item objects themselves are shared.
        this.basket = new ArrayList<>(model.getItems());
        this.currency = model.getDefaultCurrency();
        this.amount = model.getTotalAmount(currency);
        this.commission = model.getTotalCommission(currency);
        this.basketDiscount = model.getBasketDiscount();
        // GlobalData.currentClientId must be non-null here; an empty value leaves the card ID as
        // "".
        if (!GlobalData.currentClientId.isEmpty()) {
            this.clientCardID = GlobalData.currentClientId;
        }
    }

    public Discount getBasketDiscount() {
        return basketDiscount;
    }

    /**
     * Keeps no model, so clearBasket does nothing and getModel returns null. basketDiscount stays
     * null, the card ID stays "", and the caller's list is used as is.
     */
    public PayBasketContext(List<AbstractShopBasketItem> basket, Currency currency, BigDecimal amount, BigDecimal commission) {
        this.model = null;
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
        // Rounds on every read and leaves the stored value unchanged: 12.345 with 2 fraction
        // digits gives 12.34, because HALF_EVEN sends a tie to the even digit.
        return amount.setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
    }

    @Override
    public BigDecimal getCommission() {
        return commission;
    }

    public List<AbstractShopBasketItem> getItems() {
        return basket;
    }

    @Override
    public void clearBasket() {
        if (getModel() != null) {
            getModel().clear();
        }
    }

    @Override
    public String getLoyaltyPhone() {
        return loyaltyPhone;
    }

    @Override
    public void setLoyaltyPhone(String loyaltyPhone) {
        // Ensures a leading "+": "4915550000" becomes "+4915550000". Null and already-prefixed
        // values are stored unchanged.
        if (loyaltyPhone != null && !loyaltyPhone.startsWith("+")) {
            this.loyaltyPhone = "+" + loyaltyPhone;
        } else {
            this.loyaltyPhone = loyaltyPhone;
        }
    }

    @Override
    public String getReceiptEmail() {
        return receiptEmail;
    }

    @Override
    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public BigDecimal getShopItemsAmount() {
        BigDecimal total = BigDecimal.ZERO;

        // The goods count: shop items and the cashier's free amounts; provider payments are skipped.
        // An empty basket gives ZERO.
        for (AbstractShopBasketItem basketItem : basket) {
            if (basketItem instanceof ShopBasketItem || basketItem instanceof CustomBasketItem) {
                total = total.add(basketItem.getTotalAmount());
            }
        }

        return total;
    }

    @Override
    public BasketModel getModel() {
        return model;
    }

    @Override
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public void setBonusAmount(BigDecimal bonusAmount) {
        this.bonusAmount = bonusAmount;
    }

    @Override
    public BigDecimal getBonusAmount() {
        // Uses the same read-time HALF_EVEN rounding as getAmount; the stored value keeps its own
        // scale.
        return bonusAmount.setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
    }

    @Override
    public String getClientCardID() {
        return clientCardID;
    }

    @Override
    public void setClientCardID(String clientCardID) {
        this.clientCardID = clientCardID;
    }

    @Override
    public String toString() {
        // Leaves out the items, currency, commission and model.
        return "PayBasketContext [amount=" + amount + ", bonusAmount=" + bonusAmount + ", loyaltyPhone="
                + loyaltyPhone + ", receiptEmail=" + receiptEmail + ", basketDiscount=" + basketDiscount
                + ", clientCardID=" + clientCardID + "]";
    }
}
