/*
 * Payment context for filling in a provider's fields one step at a time. It keeps the provider,
 * the index of the field being edited and the value entered for each field. Once they are known,
 * it also keeps the payment amount, the commission and whether commission was added. The currency
 * comes from the provider's currency code. Bonus, client card and basket are not supported, so
 * their setters have no effect.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class ProviderEditContext implements PaymentContext {
    private int currentField;
    private XmlProvider provider;
    private Map<XmlProviderField, String> fieldMap;
    private BigDecimal paymentAmount;
    private BigDecimal commission;
    private boolean commissionAdded;
    private String loyaltyPhone;
    private String receiptEmail;

    /**
     * Leaves the amount and commission null and commissionAdded false; the map is kept as given,
     * not copied.
     */
    public ProviderEditContext(XmlProvider provider, int nField, Map<XmlProviderField, String> fieldMap) {
        super();
        this.provider = provider;
        this.currentField = nField;
        this.fieldMap = fieldMap;
    }

    public ProviderEditContext(XmlProvider provider, int nField, Map<XmlProviderField, String> fieldMap, BigDecimal paymentAmount, BigDecimal commission, boolean commissionAdded) {
        super();
        this.provider = provider;
        this.currentField = nField;
        this.fieldMap = fieldMap;
        this.paymentAmount = paymentAmount;
        this.commission = commission;
        this.commissionAdded = commissionAdded;
    }

    public ProviderEditContext(XmlProvider provider) {
        // Starts at field 0 with an empty LinkedHashMap, which keeps the values in the order the
        // fields are entered.
        this(provider, 0, new LinkedHashMap<XmlProviderField, String>());
    }

    public int getCurrentField() {
        return currentField;
    }

    public XmlProvider getProvider() {
        return provider;
    }

    public Map<XmlProviderField, String> getFieldMap() {
        return fieldMap;
    }

    public boolean isCommissionAdded() {
        return commissionAdded;
    }

    @Override
    public BigDecimal getAmount() {
        // Returns null unless the six-argument constructor supplied an amount.
        return paymentAmount;
    }

    @Override
    public Currency getCurrency() {
        // Currency.getInstance throws IllegalArgumentException when the provider's code is not a
        // known ISO 4217 currency.
        return Currency.getInstance(provider.getCurrency());
    }

    @Override
    public BigDecimal getCommission() {
        // A missing commission reads as ZERO, unlike the amount, which reads as null.
        return commission == null ? BigDecimal.ZERO : commission;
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
