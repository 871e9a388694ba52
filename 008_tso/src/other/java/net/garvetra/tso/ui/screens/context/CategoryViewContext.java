/*
 * Keeps the category view's state: the category, the sorting, and the scroll positions of the
 * category list and item list. The shorter constructors fill in defaults by delegating to the full
 * one.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.dto.DtoShopCategory;

public class CategoryViewContext implements ScreenContext {

	private DtoShopCategory category;
	private int catScrollPos;
	private ShopManager.Sorting sorting;
	private int itemScrollPos;

	/**
	 * Defaults to popularity sorting with both scroll positions at 0.
	 */
	public CategoryViewContext(DtoShopCategory category) {
		this(category, 0, ShopManager.Sorting.popularity, 0);
	}

	/**
	 * Keeps the given sorting and resets both scroll positions to 0.
	 */
	public CategoryViewContext(DtoShopCategory category, ShopManager.Sorting sorting) {
		this(category, 0, sorting, 0);
	}

	public CategoryViewContext(DtoShopCategory category, int catScrollPos, ShopManager.Sorting sorting, int itemScrollPos) {
		super();
		this.category = category;
		this.catScrollPos = catScrollPos;
		this.sorting = sorting;
		this.itemScrollPos = itemScrollPos;
	}

	public DtoShopCategory getCategory() {
		return category;
	}

	public int getCatScrollPos() {
		return catScrollPos;
	}

	public ShopManager.Sorting getSorting() {
		return sorting;
	}

	public int getItemScrollPos() {
		return itemScrollPos;
	}

}
