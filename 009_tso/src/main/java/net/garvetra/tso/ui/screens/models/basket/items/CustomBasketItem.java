/*
 * Basket line for a free amount entered with a comment. It has a fixed localized caption as its
 * name, starts at quantity one and never has alcohol. Its total and offer id are derived from the
 * current amount and quantity.
 */
package net.garvetra.tso.ui.screens.models.basket.items;

import java.math.BigDecimal;
import java.util.Currency;

import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.Discount;

public class CustomBasketItem implements AbstractShopBasketItem {

	/**
	 * The name is resolved once, when the object is created, and has no setter.
	 */
	private String name = TextResources.getString("captions.custom_item");
	private Currency currency;
	private BigDecimal amount;
	private BigDecimal quantity;
	private Discount discount;
	private String comments;

	public CustomBasketItem(String comments, Currency currency, BigDecimal amount) {
		this.currency = currency;
		this.amount = amount;
		this.quantity = BigDecimal.ONE;
		this.comments = comments;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getComments() {
		return comments;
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
	public BigDecimal getTotalAmount() {
		// For example, amount 4.00 with quantity 3 gives 12.00.
		return amount.multiply(quantity);
	}

	@Override
	public BigDecimal getQuantity() {
		return quantity;
	}

	@Override
	public Discount getDiscount() {
		return discount;
	}

	@Override
	public void setDiscount(Discount d) {
		discount = d;
	}

	@Override
	public boolean isAlcohol() {
		return false;
	}

	@Override
	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	@Override
	public String getShopOfferId() {
		// The id changes whenever the amount or the quantity changes. For amount 10.00 and
		// quantity 2 it is the caption followed by "_10.00_2".
		return name + "_" + amount + "_" + quantity;
	}

	@Override
	public void setPrice(BigDecimal amount) {
		this.amount = amount;
	}

}
