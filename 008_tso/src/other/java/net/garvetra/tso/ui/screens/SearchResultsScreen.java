/*
 * Shows the results of a product search held in the shared "search.view" SearchModel. The
 * constructor wires the back, home, scroll, sort and price-filter buttons, and each one either
 * goes to the navigator or changes the model. showScreen loads the context's search text, filters,
 * sorting and scroll positions into the model and panels, and highlights the matching sort button.
 * getCurrentContext reads the same values back into a new context. priceParameter is assigned only
 * in showScreen, so the price dialog gets the value from the latest show.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.PriceParameter;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.screens.context.SearchResultsContext;
import net.garvetra.tso.ui.screens.dialogs.EditRangeValueDialog;
import net.garvetra.tso.ui.screens.models.SearchModel;

/**
 * Search results screen. Its state is saved to and restored from SearchResultsContext, so
 * returning here shows the same view.
 */
@UiTsoPanel("screen.searchResults")
public class SearchResultsScreen extends BaseScreen<SearchResultsContext> {
	/**
	 * Found by the name "search.view" through MainFrame, so the sort and filter buttons change the
	 * same model the results grid is built from.
	 */
	private SearchModel model;
	
	@UiPanelComponent(id = "filter.price")
	private UiButton btnPriceFilter;
	@UiAutowire
	private ShopManager shopManager;
	/**
	 * Null until the first showScreen. It is passed to the price dialog as the parameter being
	 * edited.
	 */
	private PriceParameter priceParameter;
	
	public SearchResultsScreen() {
		super(TsoScreen.searchResults);
		this.model = (SearchModel)MainFrame.findModel("search.view");
		
		// One back handler is shared by the icon, the search text, the back button and the header
		// search button. Tapping the search area returns to the previous screen.
		ActionListener backAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		};

		((UiLabel)getById("label.leftIcon")).addActionListener(backAction);
		((UiLabel)getById("label.searchText")).addActionListener(backAction);
		((UiButton)getById("btn.goBack")).addActionListener(backAction);
		((UiButton)getById("header.btn_search")).addActionListener(backAction);
		
		((UiButton)getById("btn.scrollUp")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((UiVScrollPanel)getById("scroll.cats")).scrollLess();
			}
		});
		((UiButton)getById("btn.scrollDown")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((UiVScrollPanel)getById("scroll.cats")).scrollMore();
			}
		});
		
		((UiButton)getById("btn.scrollLeft")).addActionListener(new ActionListener() {
			// The horizontal arrows page the results grid, while the vertical arrows scroll the
			// category list.
			@Override
			public void actionPerformed(ActionEvent e) {
				((BaseScrollablePanel)getById("search.grid")).scrollLess();
			}
		});
		((UiButton)getById("btn.scrollRight")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((BaseScrollablePanel)getById("search.grid")).scrollMore();
			}
		});
		((UiButton)getById("btn.goHome")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Goes straight to the home screen instead of one step back like the other back
				// handlers.
				navigator.navigateHome();
			}
		});
		
		((UiButton)getById("sort.price")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the model's sorting changes here. The button highlight is set in showScreen
				// from the context's sorting.
				setSorting(ShopManager.Sorting.price);
			}
		});
		((UiButton)getById("sort.relevance")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setSorting(ShopManager.Sorting.relevance);
			}
		});
		((UiButton)getById("sort.pop")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setSorting(ShopManager.Sorting.popularity);
			}
		});
		
		btnPriceFilter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no price filter set, the dialog starts from an open range (null, null). A
				// null result leaves the current filter unchanged.
				EditRangeValueDialog dlg = new EditRangeValueDialog(priceParameter, 
						model.getPriceFilter() == null ? new FilterRangedValue(null, null) : model.getPriceFilter(), false);
				FilterRangedValue v = dlg.showModal();
				if (v != null) {
					model.setPriceFilter(v);
				}
			}
		});
	}

	@Override
	protected boolean isSearchActive() {
		return false;
	}

	protected void setSorting(ShopManager.Sorting sorting) {
		model.setSorting(sorting);
	}

	@Override
	public void showScreen(SearchResultsContext context) {
		super.showScreen(context);
		// Refreshed on every show, so the price dialog always works with the current parameter.
		priceParameter = shopManager.getPriceParameter(null);
		// The search text, hit filter, category filter, sorting and price filter go to the model
		// in one call. getCurrentContext reads the same five values back from it.
		model.setSearchText(context.getSearch(), context.getHitFilter(), 
				context.getCategoryFilter(), context.getSorting(), context.getPriceFilter());
		((UiVScrollPanel)getById("scroll.cats")).setScrollPosition(context.getCategoryScroll());
		((UiScrollGridPanel)getById("search.grid")).setScrollPosition(context.getItemsScroll());
		
		// Relevance is the fallback: any sorting other than price or popularity, including null,
		// highlights the relevance button. Example: a context with Sorting.popularity selects
		// "sort.pop".
		UiButton currentSortButton = (UiButton)getById("sort.relevance");
		if (context.getSorting() == ShopManager.Sorting.price) {
			currentSortButton = (UiButton)getById("sort.price");
		} else if (context.getSorting() == ShopManager.Sorting.popularity) {
			currentSortButton = (UiButton)getById("sort.pop");
		}
		currentSortButton.setSelected(true);
		
		// Layout is recomputed once, after the model and both scroll positions have been updated.
		revalidateRecursive();
	}

	/**
	 * Captures the search, filters, sorting and both scroll positions, which showScreen restores.
	 */
	@Override
	public SearchResultsContext getCurrentContext() {
		// A new context is built on each call from the model's current values and the two panels'
		// scroll positions, in the order showScreen expects to restore them.
		return new SearchResultsContext(model.getSearchText(), model.getFilterType(), model.getFilterCategory(), model.getSorting(), 
				model.getPriceFilter(), ((UiVScrollPanel)getById("scroll.cats")).getScrollPosition(), 
				((UiScrollGridPanel)getById("search.grid")).getScrollPosition());
	}

	/**
	 * Barcode scans are accepted while this screen is shown.
	 */
	@Override
	protected boolean isBarcodeListener() {
		return true;
	}
	
}
