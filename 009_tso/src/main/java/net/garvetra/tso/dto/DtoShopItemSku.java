/*
 * Holds one SKU of a shop item: a fixed id, offer id, default flag and article, a price that can
 * be replaced, and a live map of modifier id to chosen variant id that callers fill through
 * getVariantOptions. Identity is the pair of id and offer id.
 */
package net.garvetra.tso.dto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A variant (SKU) of a shop item: its id, article, price and the modifier variant chosen for each
 * modifier (modifier id to variant id).
 */
public class DtoShopItemSku {
	private int id;
	private String offerId;
	private boolean isDefault;
	private String article;
	private BigDecimal price;
	/**
	 * Starts empty and is returned as the same map, so callers add their entries to it directly.
	 */
	private Map<Integer, Integer> variantOptions = new HashMap<>();

	public DtoShopItemSku(int id, String offerId, boolean isDefault, String article, BigDecimal price) {
		this.id = id;
		this.offerId = offerId;
		this.isDefault = isDefault;
		this.article = article;
		this.price = price;
	}

	/**
	 * The int id comes back boxed as an Integer.
	 */
	public Integer getId() {
		return id;
	}

	public String getOfferId() {
		return offerId;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String getArticle() {
		return article;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public Map<Integer, Integer> getVariantOptions() {
		return variantOptions;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DtoShopItemSku))
			return false;
		DtoShopItemSku o = (DtoShopItemSku) obj;
		// Price, article and variant options play no part, so two SKUs that differ only in price
		// are equal.
		return id == o.id && java.util.Objects.equals(offerId, o.offerId);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(id, offerId);
	}
}
