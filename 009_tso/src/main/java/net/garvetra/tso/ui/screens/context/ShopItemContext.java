/*
 * Holds an item chosen for a screen together with its quantity, a choice-enabled flag, an optional
 * coupon and an optional cell number. Every constructor runs through the two-argument one, so item
 * and quantity are always assigned, and each then adds its own extras.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;

import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.dto.DtoShopItem;

public class ShopItemContext implements ScreenContext {
	private DtoShopItem item;
	private BigDecimal quantity = BigDecimal.ONE;
	/**
	 * These defaults of true and null stay unless the coupon constructor is used, which also
	 * forces the quantity to one.
	 */
	private boolean isChoiceEnabled = true;
	private CouponInfoResponse.CouponInfo coupon = null;
	private String cellNumber = null;

	public ShopItemContext(DtoShopItem item, BigDecimal quantity, String cellNumber) {
		this(item, quantity);
		this.cellNumber = cellNumber;
	}

	public ShopItemContext(DtoShopItem item, BigDecimal quantity) {
		super();
		this.item = item;
		this.quantity = quantity;
	}

	public ShopItemContext(DtoShopItem item, boolean isChoiceEnabled, CouponInfoResponse.CouponInfo coupon) {
		this(item, BigDecimal.ONE);
		this.isChoiceEnabled = isChoiceEnabled;
		this.coupon = coupon;

	}

	public ShopItemContext(DtoShopItem item) {
		this(item, BigDecimal.ONE);
	}

	/**
	 * @return the item
	 */
	public DtoShopItem getItem() {
		return item;
	}

	/**
	 * @return the quantity
	 */
	public BigDecimal getQuantity() {
		return quantity;
	}

	/**
	 * @return the isChoiceEnabled
	 */
	public boolean isChoiceEnabled() {
		return isChoiceEnabled;
	}

	public CouponInfoResponse.CouponInfo getCoupon() {
		return coupon;
	}

	public String getCellNumber() { return cellNumber; }

	/**
	 * cellNumber is the only field that can change after construction.
	 */
	public void setCellNumber(String cellNumber) {
		this.cellNumber = cellNumber;
	}
}
