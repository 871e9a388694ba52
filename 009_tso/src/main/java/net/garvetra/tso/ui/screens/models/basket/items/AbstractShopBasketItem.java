/*
 * Common contract for basket lines, whether they are free-amount items, payments or shop products.
 * Defaults make the optional features inert for items that don't support them: comments, coupons,
 * barcode, nested products, variant and details.
 */
package net.garvetra.tso.ui.screens.models.basket.items;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.dto.DtoShopItemDetails;

public interface AbstractShopBasketItem {
	public Discount getDiscount();

	public void setQuantity(BigDecimal newValue);

	public boolean isAlcohol();

	public void setDiscount(Discount d);

	public BigDecimal getTotalAmount();

	public String getName();

	public Currency getCurrency();

	public BigDecimal getAmount();

	default String getComments() {
		return null;
	}

	default boolean isCouponOffer() {
		return false;
	}

	default String getCouponToken() {
		return "";
	}

	/**
	 * The default coupon setters discard their values, so the coupon getters keep returning false
	 * and an empty token unless an implementation overrides both.
	 */
	default void setCouponOffer(boolean isCoupon) {
	}

	default void setCouponToken(String token) {
	}

	public BigDecimal getQuantity();

	default String getBarcode() {
		return null;
	}

	default List<DtoShopItemDetails.NestedShopItem> getNestedProducts() {
		return Collections.emptyList();
	}

	default Integer getVariantId() {
		return null;
	}

	/**
	 * Each call returns a new empty details object, not a stored one.
	 */
	default DtoShopItemDetails getShopItem() {
		return new DtoShopItemDetails();
	}

	public String getShopOfferId();

	public void setPrice(BigDecimal amount);

	default void setNestedProducts(List<DtoShopItemDetails.NestedShopItem> originalItems) {
	}
}
