/*
 * Tracks progress through a provider's input form: the current field index, the values entered for
 * each field, and later the payment amount, the commission and a flag for whether commission was
 * added. It also acts as the PaymentContext for that payment and derives the currency from the
 * provider.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;

public class ProviderEditContext implements PaymentContext {
    private XmlProvider provider;
    private int currentField;
    /**
     * The provider-only constructor starts at field 0 with a LinkedHashMap, so fields iterate in
     * insertion order; the other constructors keep the caller's map instance.
     */
    private Map<XmlProviderField, String> fieldMap;
    private boolean commissionAdded;

    private BigDecimal paymentAmount;
    private BigDecimal commission;

    private String loyaltyPhone;
    private String receiptEmail;

    /**
     * Leaves amount and commission null and commissionAdded false, so getAmount returns null here.
     */
    public ProviderEditContext(XmlProvider provider, int nField, Map<XmlProviderField, String> fieldMap) {
        this.provider = provider;
        this.currentField = nField;
        this.fieldMap = fieldMap;
    }

    public ProviderEditContext(XmlProvider provider, int nField, Map<XmlProviderField, String> fieldMap,
                               BigDecimal paymentAmount, BigDecimal commission, boolean commissionAdded) {
        this.provider = provider;
        this.currentField = nField;
        this.fieldMap = fieldMap;
        this.paymentAmount = paymentAmount;
        this.commission = commission;
        this.commissionAdded = commissionAdded;
    }


    public ProviderEditContext(XmlProvider provider) {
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
        return paymentAmount;
    }

    @Override
    public Currency getCurrency() {
        // Looked up on every call; Currency.getInstance throws for a null or unknown currency
        // code.
        return Currency.getInstance(provider.getCurrency());
    }

    @Override
    public BigDecimal getCommission() {
        // A missing commission reads as zero, unlike getAmount, which passes null through.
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
    public void setReceiptEmail(String email) {
        this.receiptEmail = email;
    }
}
