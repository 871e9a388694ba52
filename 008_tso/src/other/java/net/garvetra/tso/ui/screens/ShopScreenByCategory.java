/*
 * Lists the items of one shop category with breadcrumbs, sort buttons, a filter popup and a
 * horizontally scrolling grid. showScreen pushes the context's category, sorting and scroll
 * position into the models and the grid, and getCurrentContext reads them back so the screen can
 * be restored later. The screen listens on the category model and rebuilds the two crumb labels
 * whenever the category changes. Moving up goes to the parent category until a root category is
 * reached; after that it navigates back.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.shop.ShopItemParameter;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.screens.models.ShopCategoryItemsModel;
import net.garvetra.tso.ui.screens.models.ShopCategoryModel;

public class ShopScreenByCategory extends BaseScreen<CategoryViewContext> implements ModelDataListener {

	@UiAutowire
	private ShopManager shopManager;
	
	@UiAutowire
	private ScreenNavigator navigator;
	
	@UiModel("shop.byCategory")
	private ShopCategoryModel categoryModel;
	
	@UiModel("shop.byCategory.items")
	private ShopCategoryItemsModel categoryItemsModel;
	
	/**
	 * Filter state edited in the filter popup; only clearFilters and applyFilters are called here.
	 */
	@UiModel
	ShopCategoryItemsModel.FilterModel filterModel;

	public ShopScreenByCategory() {
		super(UiResources.getPanel("screen.shopCategories"), TsoScreen.shopByCategory);
		
		((UiButton) getById("filter.pop")).setSelected(true);
		
		((UiButton) getById("btn.goBack")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		
		((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		
		((UiButton) getById("btn.scrollLeft")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				((UiScrollGridPanel) getPanel("shop.grid")).scrollLess();
			}
		});
		
		((UiButton) getById("btn.scrollRight")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				((UiScrollGridPanel) getPanel("shop.grid")).scrollMore();
			}

		});
		
		// Registered once so the crumbs follow every category change, whether it comes from
		// showScreen, the arrow, a crumb or Escape.
		categoryModel.addModelDataListener(this);
		
		((UiLabel) getById("leftArrow")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				// A root category (no parent id) leaves the screen; a child moves up one level
				// instead.
				DtoShopCategory cat = categoryModel.getCategory();
				if(cat.getParentId() == null) {
					navigator.navigateBack();
				} else {
					categoryModel.displayParentCategory();
				}
			}
		});
		
		((UiLabel) getById("crumbs.cat.1")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				// With two crumbs, the first shows the parent, so clicking it moves up one level.
				categoryModel.displayParentCategory();
			}
		});
		
		((UiButton) getById("filter.pop")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				categoryItemsModel.setSorting(ShopManager.Sorting.popularity);
			}
		});
		
		((UiButton) getById("filter.price")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				categoryItemsModel.setSorting(ShopManager.Sorting.price);
			}
		});
		
		((UiButton) getById("filter.all")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				// Parameters are fetched and printed to the console, and the popup opens whatever
				// they are.
				List<ShopItemParameter<?>> params = shopManager.getAvailableParameters(categoryModel.getCategory());
				for(ShopItemParameter<?> p : params) {
					System.out.println(p);
				}
				navigator.showPopup("filter.panel");
			}
		});
		
		((UiButton) navigator.getPopup("filter.panel").getById("filter.panel.close")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				navigator.hidePopup("filter.panel");
			}
		});
		
		((UiButton) navigator.getPopup("filter.panel").getById("filter.panel.clear")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				filterModel.clearFilters();
			}
		});
		
		((UiButton) navigator.getPopup("filter.panel").getById("filter.panel.apply")).addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent e) {
				// Apply also closes the popup, while clear leaves it open so the user can keep
				// editing.
				filterModel.applyFilters();
				navigator.hidePopup("filter.panel");
			}
		});
		
	}
	
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Nothing to show until a category is set.
		if(categoryModel.getCategory() == null) { return; }
		UiLabel labelFirstCrumb = (UiLabel) getById("crumbs.cat.1");
		UiLabel labelSecondCrumb = (UiLabel) getById("crumbs.cat.2"); 
		
		// With a parent the crumbs read "Parent" and "/ Child"; for a root only the first crumb
		// shows, holding the category's own name.
		DtoShopCategory parentCategory = shopManager.getParentCategory(categoryModel.getCategory());
		
		if(parentCategory != null) {
			labelFirstCrumb.setText(parentCategory.getName());
			labelSecondCrumb.setText("/ " + categoryModel.getCategory().getName());
			labelSecondCrumb.setVisible(true);
		} else {
			labelFirstCrumb.setText(categoryModel.getCategory().getName());
			labelSecondCrumb.setVisible(false);
		}
		revalidateRecursive();
	}

	@Override
	public void showScreen(CategoryViewContext context) {
		super.showScreen(context);
		// Hides a popup left open from an earlier visit so it does not cover the new category.
		navigator.hidePopup("filter.panel");
		DtoShopCategory category = context.getCategory();
		categoryModel.setCurrentCategory(category);
		// Sorting and scroll position are restored from the context, so returning to the screen
		// keeps the user's place in the grid.
		categoryItemsModel.setSorting(context.getSorting());
		((BaseScrollablePanel) getPanel("shop.grid")).setScrollPosition(context.getItemScrollPos());
	}
	
	@Override
	public CategoryViewContext getCurrentContext() {
		// Captures category, sorting and grid scroll position; the second argument is always 0
		// here.
		return new CategoryViewContext(
				categoryModel.getCategory(), 
				0, 
				categoryItemsModel.getSorting(), 
				((BaseScrollablePanel) getPanel("shop.grid")).getScrollPosition()
			);
	}
	
	@Override public void onEscapePressed() {
		// Works like the left arrow, but finds the parent through shopManager by id and sets it
		// directly.
		if(categoryModel.getCategory().getParentId() == null) {
			navigator.navigateBack();
		} else {
			categoryModel.setCurrentCategory(shopManager.getCategory(categoryModel.getCategory().getParentId()));
		}
	}
	
	@Override protected boolean isBarcodeListener() { return true; }

}
