/*
 * Shows product search results and lets the user switch sorting, set a price range and scroll
 * through categories and items. All search state lives in the shared "search.view" SearchModel.
 * showScreen pushes the context's search text, filters, sorting and price range into it and
 * restores both scroll positions. getCurrentContext reads the same values back, so the screen can
 * be restored when the user navigates back to it. The left icon, search text label and header
 * search button all return to the previous screen.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;

import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.PriceParameter;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.screens.context.SearchResultsContext;
import net.garvetra.tso.ui.screens.dialogs.EditRangeValueDialog;
import net.garvetra.tso.ui.screens.models.SearchModel;

@UiTsoPanel(value = "screen.searchResults")
public class SearchResultsScreen extends BaseScreen<SearchResultsContext> {

    private static final String SEARCH_GRID = "search.grid";
    private static final String SCROLL_CATS = "scroll.cats";
    private static final String SORT_RELEVANCE = "sort.relevance";
    private static final String SORT_PRICE = "sort.price";
    private static final String BTN_SCROLL_DOWN = "btn.scrollDown";
    private static final String BTN_SCROLL_UP = "btn.scrollUp";
    private static final String HEADER_BTN_SEARCH ="header.btn_search";
    private static final String LABEL_SEARCH_TEXT = "label.searchText";
    private static final String LABEL_LEFT_ICON = "label.leftIcon";

    /**
     * Looked up from MainFrame when the screen is constructed, so it is the same model other code
     * finds under that id.
     */
    private SearchModel model = (SearchModel) MainFrame.findModel("search.view");

    @UiPanelComponent(id="filter.price")
    private UiButton btnPriceFilter;

    /**
     * Refreshed on every showScreen and handed to the price dialog as the description of the
     * range.
     */
    private PriceParameter priceParameter;

    public SearchResultsScreen() {
        super(TsoScreen.searchResults);

        // One listener is shared by the left icon, the search text label and the header search
        // button, and each of them returns to the previous screen.
        ActionListener backAction = e ->
        {
            navigator.navigateBack();
        };

        ((UiLabel) getById(LABEL_LEFT_ICON)).addActionListener(backAction);
        ((UiLabel) getById(LABEL_SEARCH_TEXT)).addActionListener(backAction);
        ((UiButton) getById(HEADER_BTN_SEARCH)).addActionListener(backAction);

        ((UiButton) getById(BTN_SCROLL_UP)).addActionListener(e -> ((UiVScrollPanel) getById(SCROLL_CATS)).scrollLess());
        ((UiButton) getById(BTN_SCROLL_DOWN)).addActionListener(e -> ((UiVScrollPanel) getById(SCROLL_CATS)).scrollMore());

        // виды сортировки
        ((UiButton) getById(SORT_PRICE)).addActionListener(e -> setSorting(ShopManager.Sorting.price));
        ((UiButton) getById(SORT_RELEVANCE)).addActionListener(e -> setSorting(ShopManager.Sorting.relevance));

        // The dialog starts from the current price filter, or from an open range with both bounds
        // null when none is set; a null result from showModal leaves the filter unchanged.
        btnPriceFilter.addActionListener(e -> {
            final EditRangeValueDialog dlg= new EditRangeValueDialog(
                    priceParameter,
                    model.getPriceFilter()==null?new FilterRangedValue(null,null):model.getPriceFilter(),
                    false);
            final FilterRangedValue v=  dlg.showModal();
            if (v != null)
                    model.setPriceFilter(v);

        });
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    /**
     * Sorting is applied to the model only; the selected state of the sort buttons is set in
     * showScreen.
     */
    protected void setSorting(ShopManager.Sorting sorting) {
        model.setSorting(sorting);
    }

    @Override
    public void showScreen(SearchResultsContext context) {
        super.showScreen(context);

        priceParameter= shopManager.getPriceParameter(null);
        model.setSearchText(
                context.getSearch(),
                context.getHitFilter(),
                context.getCategoryFilter(),
                context.getSorting(),
                context.getPriceFilter());

        ((UiVScrollPanel) getById(SCROLL_CATS)).setScrollPosition(context.getCategoryScroll());
        ((UiScrollGridPanel) getById(SEARCH_GRID)).setScrollPosition(context.getItemsScroll());
        // Relevance is highlighted for every sorting other than price.
        UiButton currentSortButton = ((UiButton) getById(SORT_RELEVANCE));
        if (context.getSorting() == ShopManager.Sorting.price) {
            currentSortButton = ((UiButton) getById(SORT_PRICE));
        }
        currentSortButton.setSelected(true);
        revalidateRecursive();
    }

    @Override
    public SearchResultsContext getCurrentContext() {
        // Copies the model's values and both scroll positions into a new context, so navigating
        // back restores the same results and the same place in them.
        return new SearchResultsContext(model.getSearchText(),
                model.getFilterType(),
                model.getFilterCategory(),
                model.getSorting(),
                model.getPriceFilter(),
                ((UiVScrollPanel) getById(SCROLL_CATS)).getScrollPosition(),
                ((UiScrollGridPanel) getById(SEARCH_GRID)).getScrollPosition());
    }

    /**
     * The screen reports itself as a barcode listener while the search results are shown.
     */
    @Override
    protected boolean isBarcodeListener() {
        return true;
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    /**
     * The basket stays active here, unlike the search control.
     */
    @Override
    protected boolean isBasketActive() {
        return true;
    }
}
