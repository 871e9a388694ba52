/*
 * Extends a shop item with vendor, description, delivery terms, a URL and a list of parameter
 * values, all fixed at construction and read through getters. It keeps the base class's id-based
 * equality, but because equals compares getClass, a details object is never equal to a plain
 * DtoShopItem with the same id.
 */
package net.garvetra.tso.dto;

import java.math.BigDecimal;
import java.util.List;

public class DtoShopItemDetails extends DtoShopItem {
	private String vendor, description, conditions;
	private boolean pickup, delivery;
	private BigDecimal localDeliveryCost;
	private List<DtoShopItemParamValues> paramValues;
	private String url;
	
	/**
	 * The first fourteen arguments go to the base constructor; here taxId comes after url and
	 * paramValues last, unlike the base order.
	 */
	public DtoShopItemDetails(String id, String offerId, String shopOfferId, OfferType offerType, String category, String name, int pictures, boolean recommended, BigDecimal price, BigDecimal oldPrice,
			String currency, int buyers, int votesPros, int votesCons, String vendor, String description, String conditions, boolean pickup, boolean delivery, BigDecimal localDeliveryCost, String url, int taxId, List<DtoShopItemParamValues> paramValues) {
		super(id, offerId, shopOfferId, offerType, category, name, pictures, recommended, price, oldPrice, currency, buyers, votesPros, votesCons, taxId);
		this.vendor = vendor;
		this.description = description;
		this.conditions = conditions;
		this.pickup = pickup;
		this.delivery = delivery;
		this.localDeliveryCost = localDeliveryCost;
		this.paramValues = paramValues;
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public String getConditions() {
		return conditions;
	}

	public boolean isPickup() {
		return pickup;
	}

	public boolean isDelivery() {
		return delivery;
	}

	public BigDecimal getLocalDeliveryCost() {
		return localDeliveryCost;
	}

	public List<DtoShopItemParamValues> getParamValues() {
		return paramValues;
	}

	public String getVendor() {
		return vendor;
	}

	public String getUrl() {
		return url;
	}
}
