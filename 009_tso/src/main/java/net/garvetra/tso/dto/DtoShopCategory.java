/*
 * Holds one shop category (id, name, parent id, shop category id and color) for the catalog
 * screens, with identity given by the id alone.
 */
package net.garvetra.tso.dto;

/**
 * A shop category as the catalog screens show it (a row of shop_categories).
 */
public class DtoShopCategory implements SearchCategory, SearchedItem {
	private String id;
	private String name;
	private String parentId;
	private String shopCatId;
	private String color;

	public DtoShopCategory(String id, String name, String parentId, String shopCatId, String color) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.shopCatId = shopCatId;
		this.color = color;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getParentId() {
		return parentId;
	}

	public String getShopCatId() {
		return shopCatId;
	}

	public String getColor() {
		return color;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only when both ids are non-null and match. An object with a null id is not equal
		// even to itself.
		return obj instanceof DtoShopCategory && id != null && id.equals(((DtoShopCategory) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		// Anything that renders the object through toString shows the category name, or null if
		// there is none.
		return name;
	}
}
