/*
 * Basket line for a payment to a provider, with the entered field values and commission details.
 * Quantity is fixed at one, and discounts and quantity changes are ignored. Name and discount are
 * returned as null.
 */
package net.garvetra.tso.ui.screens.models.basket.items;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.shop.Discount;

public class PayBasketItem implements AbstractShopBasketItem {
	public XmlProvider provider;
	private Map<XmlProviderField, String> fields;
	private BigDecimal amount;
	private BigDecimal commission;
	private boolean commissionAdded;

	public PayBasketItem(XmlProvider provider, Map<XmlProviderField, String> fields, BigDecimal amount,
			BigDecimal commission, boolean commissionAdded) {
		this.provider = provider;
		this.fields = fields;
		this.amount = amount;
		this.commission = commission;
		this.commissionAdded = commissionAdded;

	}

	@Override
	public Currency getCurrency() {
		// The provider's currency string must be an ISO 4217 code, or Currency.getInstance throws
		// IllegalArgumentException.
		return Currency.getInstance(provider.getCurrency());
	}

	@Override
	public BigDecimal getTotalAmount() {
		// The total is the amount alone; the commission is kept separately and is not added here.
		return amount;
	}

	public Map<XmlProviderField, String> getFields() {
		return fields;
	}

	public XmlProvider getProvider() {
		return provider;
	}

	@Override
	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getCommission() {
		return commission;
	}

	public boolean isCommissionAdded() {
		return commissionAdded;
	}

	@Override
	public Discount getDiscount() {
		return null;
	}

	/**
	 * The no-op keeps getQuantity at one.
	 */
	@Override
	public void setQuantity(BigDecimal newValue) {

	}

	@Override
	public boolean isAlcohol() {
		return false;
	}

	/**
	 * Discounts are ignored; getDiscount returns null.
	 */
	@Override
	public void setDiscount(Discount d) {

	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public BigDecimal getQuantity() {
		return BigDecimal.ONE;
	}

	@Override
	public String getShopOfferId() {
		// For example, provider id P with amount 50.00 gives "P_50.00"; setPrice changes this id.
		return provider.getId() + "_" + amount;
	}

	@Override
	public void setPrice(BigDecimal amount) {
		this.amount = amount;
	}

}
