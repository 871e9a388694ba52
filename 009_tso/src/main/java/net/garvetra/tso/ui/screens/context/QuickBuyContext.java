/*
 * Payment context for buying one item directly. It keeps the item, quantity and alcohol codes,
 * derives the amount as price times quantity and takes the currency from the item's code. It can
 * also carry product codes and contact details. Commission and bonus are zero, and there is no
 * basket or client card.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Set;

import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class QuickBuyContext implements ScreenContext, PaymentContext {
    private DtoShopItemDetails item;
    private BigDecimal quantity;
    private Set<AlcoholInfo> alcoholCodes;

    private String loyaltyPhone;
    private String receiptEmail;
    private List<String> productCodes;

    public QuickBuyContext(DtoShopItemDetails item, BigDecimal quantity, Set<AlcoholInfo> alcoholCodes) {
        // Rejects a quantity equal to zero by value, so 0.00 fails too, and a price of zero or
        // below; item must be non-null.
        if (quantity.compareTo(BigDecimal.ZERO) == 0 || item.getPrice().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Incorrect");
        }
        this.item = item;
        this.quantity = quantity;
        this.alcoholCodes = alcoholCodes;
    }

    @Override
    public Currency getCurrency() {
        // Throws IllegalArgumentException when the item's currency code is unknown.
        return Currency.getInstance(item.getCurrency());
    }

    @Override
    public BigDecimal getAmount() {
        // No rounding: price 2.50 times quantity 3 gives 7.50, whose scale is the sum of the two
        // operands' scales.
        return item.getPrice().multiply(quantity);
    }

    public DtoShopItemDetails getItem() {
        return item;
    }

    public BigDecimal getQuantity() {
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

    public List<String> getProductCodes() {
        return productCodes;
    }

    public void setProductCodes(List<String> productCodes) {
        // Null and empty lists are both stored as null. A non-empty list is copied, so later
        // changes to the argument are not seen.
        this.productCodes = productCodes == null || productCodes.isEmpty() ? null : new ArrayList<>(productCodes);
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
    public void setClientCardID(String clientCardID) { }

    @Override
    public void clearBasket() { }

    @Override
    public BasketModel getModel() {
        return null;
    }
}
