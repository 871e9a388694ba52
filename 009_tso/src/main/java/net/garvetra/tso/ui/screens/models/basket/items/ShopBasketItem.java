/*
 * Basket line backed by a shop product DTO, with quantity, optional discount, variant id, alcohol
 * codes and coupon state. Price, name, currency, barcode and offer id are read live from the DTO.
 * Detail-only data, such as the nested products, is reachable only when the DTO is a
 * DtoShopItemDetails.
 */
package net.garvetra.tso.ui.screens.models.basket.items;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.OfferType;
import net.garvetra.tso.ui.screens.models.ProductVariantItem;

public class ShopBasketItem implements AbstractShopBasketItem, ProductVariantItem {
	private DtoShopItem shopItem;
	private Integer variantId;
	private Integer originalSkuId;
	/**
	 * Package-private, so other classes in this package can change the quantity directly.
	 */
	BigDecimal quantity;
	private Set<AlcoholInfo> alcoholCodes;
	private Discount discount;
	private boolean isCoupon = false;
	private String couponToken = "";

	public ShopBasketItem(DtoShopItemDetails shopItem, BigDecimal quantity) {
		this(shopItem, quantity, null);
	}

	public ShopBasketItem(DtoShopItemDetails shopItem, BigDecimal quantity, Discount discount) {
		this.shopItem = shopItem;
		this.quantity = quantity;
		this.discount = discount;
		alcoholCodes = new HashSet<>();
		// The variant id is taken from the details when a variant is present and otherwise stays
		// null until setVariantId.
		if (shopItem.getVariant() != null)
			variantId = shopItem.getVariant().getId();
	}

	/**
	 * After setItemDetails stores a plain DtoShopItem, this returns a new empty details object
	 * instead.
	 */
	public DtoShopItemDetails getShopItem() {
		if (shopItem instanceof DtoShopItemDetails)
			return (DtoShopItemDetails) shopItem;
		else
			return new DtoShopItemDetails();
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public String getName() {
		return shopItem.getName();
	}

	public BigDecimal getAmount() {
		return shopItem.getPrice();
	}

	public Currency getCurrency() {
		return Currency.getInstance(shopItem.getCurrency());
	}

	public Set<AlcoholInfo> getAlcoholCodes() {
		return alcoholCodes;
	}

	public BigDecimal getTotalAmount() {
		// For example, price 2.50 and quantity 3 give 7.50.
		return shopItem.getPrice().multiply(quantity);
	}

	public Discount getDiscount() {
		return discount;
	}

	public void setDiscount(Discount d) {
		this.discount = d;
	}

	public Integer getOriginalSkuId() {
		return originalSkuId;
	}

	public void setOriginalSkuId(Integer originalSku) {
		this.originalSkuId = originalSku;
	}

	/**
	 * Quantity is left out of the hash but checked in equals. Lines differing only in quantity
	 * therefore share a hash and still compare unequal, which keeps the two consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alcoholCodes == null) ? 0 : alcoholCodes.hashCode());
		result = prime * result + ((discount == null) ? 0 : discount.hashCode());
		result = prime * result + ((shopItem == null) ? 0 : shopItem.hashCode());
		result = prime * result + ((variantId == null) ? 0 : variantId.hashCode());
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
		ShopBasketItem other = (ShopBasketItem) obj;
		if (alcoholCodes == null) {
			if (other.alcoholCodes != null)
				return false;
		} else if (!alcoholCodes.equals(other.alcoholCodes))
			return false;
		if (discount == null) {
			if (other.discount != null)
				return false;
		} else if (!discount.equals(other.discount))
			return false;
		// compareTo ignores scale, so quantities 1.0 and 1.00 count as equal here.
		if (quantity == null ? other.quantity != null
				: other.quantity == null || quantity.compareTo(other.quantity) != 0)
			return false;
		if (shopItem == null) {
			if (other.shopItem != null)
				return false;
		} else if (!shopItem.equals(other.shopItem))
			return false;
		if (variantId == null) {
			if (other.variantId != null)
				return false;
		} else if (!variantId.equals(other.variantId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ShopBasketItem [shopItem=" + shopItem + ", quantity=" + quantity + ", discount=" + discount + "]";

	}

	public String getOfferId() {
		return shopItem.getOfferId();
	}

	public BigDecimal getOldPrice() {
		return shopItem.getOldPrice();
	}

	@Override
	public boolean isAlcohol() {
		return shopItem.getOfferType() == OfferType.alcohol_products;
	}

	@Override
	public Integer getVariantId() {
		return variantId;
	}

	public void setVariantId(Integer variantId) {
		this.variantId = variantId;

	}

	@Override
	public void setItemDetails(DtoShopItem itemDetails, BigDecimal quantity) {
		// This also replaces the source of the name, price and barcode, but leaves variantId as it
		// was.
		shopItem = itemDetails;
		this.quantity = quantity;
	}

	@Override
	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	/**
	 * The no-op means that changing details or quantity on a basket line notifies no one.
	 */
	@Override
	public void fireModelChanged(int changeType) {
	}

	@Override
	public boolean isCouponOffer() {
		return isCoupon;
	}

	@Override
	public void setCouponOffer(boolean isCoupon) {
		this.isCoupon = isCoupon;
	}

	@Override
	public String getCouponToken() {
		return couponToken;
	}

	@Override
	public void setCouponToken(String token) {
		this.couponToken = token;
	}

	@Override
	public String getBarcode() {
		// The full barcode is preferred when present; otherwise the plain barcode is used.
		return shopItem.getFullBarCode() != null ? shopItem.getFullBarCode() : shopItem.getBarcode();
	}

	@Override
	public List<DtoShopItemDetails.NestedShopItem> getNestedProducts() {
		// A new empty list is returned when the DTO is not a details object.
		if (shopItem instanceof DtoShopItemDetails)
			return ((DtoShopItemDetails) shopItem).getNestedProducts();
		return new ArrayList<>();
	}

	@Override
	public String getShopOfferId() {
		// With no DTO, this returns an empty string instead of failing.
		if (shopItem != null) {
			return shopItem.getOfferId();
		} else {
			return "";
		}
	}

	@Override
	public void setPrice(BigDecimal amount) {
		// Changes the price on the held DTO object itself, so getAmount and getTotalAmount reflect
		// it at once.
		shopItem.setPrice(amount);

	}

	@Override
	public void setNestedProducts(List<DtoShopItemDetails.NestedShopItem> originalItems) {
		// When the DTO is not a details object, the list is discarded.
		if (shopItem instanceof DtoShopItemDetails)
			((DtoShopItemDetails) shopItem).setNestedProducts(originalItems);
	}
}
