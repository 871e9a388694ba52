package net.garvetra.tso.core.utils;

import java.util.Currency;

/**
 * A currency as a combo box item: shows its code and name, equal when the currency is.
 */
public class CurrencyWrapper {
	private final Currency currency;

	public CurrencyWrapper(Currency currency) {
		this.currency = currency;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getCurrencyCode() {
		return currency.getCurrencyCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CurrencyWrapper && currency.equals(((CurrencyWrapper) obj).currency);
	}

	@Override
	public int hashCode() {
		return currency.hashCode();
	}

	@Override
	public String toString() {
		return currency.getCurrencyCode() + " - " + currency.getDisplayName();
	}
}
