/*
 * Carries one shop item's identity, offer data, pricing, rating counters and tax id as read-only
 * values set in the constructor. Equality and hashing rest on id alone, so two objects with the
 * same id act as one key in hash-based collections such as ItemsSet, whatever their price or name.
 */
package net.garvetra.tso.dto;

import java.math.BigDecimal;

public class DtoShopItem {
	private String id, offerId;
	private String category;
	private String name;
	private boolean recommended;
	private BigDecimal price, oldPrice;
	private String currency;
	private int buyers, votesPros, votesCons, pictures;
	private OfferType offerType;
	private String shopOfferId;
	private int taxId;
	
	/**
	 * Builds an ad-hoc item with no ids or category: a normal offer with zero pictures, buyers and
	 * votes, not recommended, and oldPrice equal to price, so no discount shows. Its null id makes
	 * it equal to every other item whose id is null.
	 */
	public static DtoShopItem createCustomItem(BigDecimal price, String currency, String name, int taxId) {
		return new DtoShopItem(null, null, null, OfferType.normal_offer, null, name, 0, false, price, price, currency, 0, 0, 0, taxId);
	}

	/**
	 * Parameters are positional and differ from the field order: shopOfferId comes before
	 * offerType, and pictures before recommended.
	 */
	public DtoShopItem(String id, String offerId, String shopOfferId, OfferType offerType, String category, String name, int pictures, boolean recommended, BigDecimal price, BigDecimal oldPrice, String currency, int buyers, int votesPros, int votesCons, int taxId) {
		this.id = id;
		this.offerType = offerType;
		this.shopOfferId = shopOfferId;
		this.offerId = offerId;
		this.category = category;
		this.name = name;
		this.pictures = pictures;
		this.recommended = recommended;
		this.price = price;
		this.oldPrice = oldPrice;
		this.currency = currency;
		this.buyers = buyers;
		this.votesPros = votesPros;
		this.votesCons = votesCons;
		this.taxId = taxId;
	}
	
	public String getId() {
		return id;
	}

	public String getOfferId() {
		return offerId;
	}
	
	public String getShopOfferId() {
		return shopOfferId;
	}

	public String getName() {
		return name;
	}

	public boolean isRecommended() {
		return recommended;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getOldPrice() {
		return oldPrice;
	}

	public String getCurrency() {
		return currency;
	}

	public int getBuyers() {
		return buyers;
	}
	
	public int getVotesPros() {
		return votesPros;
	}


	public int getVotesCons() {
		return votesCons;
	}

	public int getPictures() {
		return pictures;
	}
	
	public String getCategory() {
		return category;
	}
	
	public int getTaxId() {
		return taxId;
	}
	
	public OfferType getOfferType() {
		return offerType;
	}

	@Override
	public int hashCode() {
		// Hashes id only, matching equals; a null id gives 31*1+0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DtoShopItem other = (DtoShopItem) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
