/*
 * Adds a results screen's state to the search string: hit and category filters, sorting, price
 * range and two scroll offsets, so that screen can be rebuilt when navigated back to.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.shop.FilterRangedValue;

public class SearchResultsContext extends SearchContext {
    private SearchManager.HitType hitFilter;
    private String categoryFilter;
    private int categoryScroll;
    private int itemsScroll;
    private ShopManager.Sorting sorting;
    private FilterRangedValue priceFilter;

    /**
     * Leaves every filter and the sorting null and both scroll offsets 0, so readers of this
     * context must treat null as no filter or default sorting.
     */
    public SearchResultsContext(String search) {
        super(search);
    }

    /**
     * The argument order differs from the field order: sorting and price filter come before the
     * two scroll offsets, category scroll first, then items scroll.
     */
    public SearchResultsContext(String search,
                                SearchManager.HitType hitFilter,
                                String categoryFilter,
                                ShopManager.Sorting sorting,
                                FilterRangedValue priceFilter,
                                int categoryScroll,
                                int itemsScroll) {
        super(search);
        this.hitFilter = hitFilter;
        this.categoryFilter = categoryFilter;
        this.sorting = sorting;
        this.priceFilter = priceFilter;
        this.categoryScroll = categoryScroll;
        this.itemsScroll = itemsScroll;
    }

    public SearchManager.HitType getHitFilter() {
        return hitFilter;
    }

    public String getCategoryFilter() {
        return categoryFilter;
    }

    public int getCategoryScroll() {
        return categoryScroll;
    }

    public int getItemsScroll() {
        return itemsScroll;
    }

    public ShopManager.Sorting getSorting() {
        return sorting;
    }

    public FilterRangedValue getPriceFilter() {
        return priceFilter;
    }
}
