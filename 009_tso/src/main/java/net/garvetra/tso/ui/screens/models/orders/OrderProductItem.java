/*
 * One product line of an order: offer, name, article, currency, amounts and a modifier option id.
 * Tax rate and discount are kept as strings that default to "0". price is the amount after the
 * discount; the constructor takes it as given, and setBasePrice recomputes it from the base price.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.math.BigDecimal;
import java.util.Currency;

public class OrderProductItem implements OrderItem {
	String offerId;
	String name;
	String article;
	String taxRate = "0";
	String discountSum = "0";
	Currency currency;
	BigDecimal price;
	BigDecimal basePrice;
	BigDecimal quantity;
	int modifierOptionId;

	public OrderProductItem(String offer_id, String name, Integer modifier_option_id, Currency currency, BigDecimal price, BigDecimal quantity, String article,
			Integer tax_rate, String discount_sum, BigDecimal base_price) {
		this.offerId = offer_id;
		this.name = name;
		this.price = price;
		this.quantity = quantity;
		// modifier_option_id is unboxed into an int, so it must not be null.
		this.modifierOptionId = modifier_option_id;
		this.currency = currency;
		this.article = article;
		
		// A null tax rate, or a null or empty discount, keeps the "0" default.
		if (tax_rate != null) this.taxRate = "" + tax_rate;
		if (discount_sum != null && !discount_sum.isEmpty()) this.discountSum = discount_sum;
		this.basePrice = base_price;
	}

	public String getOfferId() {
		return offerId;
	}

	public String getName() {
		return name;
	}

	public Currency getCurrency() {
		return currency;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public String getArticle() {
		return article;
	}

	public String getTaxRate() {
		return taxRate;
	}
	
	public String getDiscountSum() {
		return discountSum;
	}
	
	public BigDecimal getBasePrice() {
		return basePrice;
	}
	
	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public void setBasePrice(double price) {
		// BigDecimal.valueOf goes through the double's shortest string form, so 0.1 becomes
		// exactly 0.1.
		this.basePrice = BigDecimal.valueOf(price);
		refreshPrice();
	}
	
	public void refreshPrice() {
    	// Example: base 10.00 and discount "1.50" give a price of 8.50; discountSum must parse as
    	// a BigDecimal, and basePrice must already be set.
    	this.price = basePrice.subtract(new BigDecimal(discountSum));
	}

	public int getModifierOptionId() {
		return this.modifierOptionId;
	}
}
