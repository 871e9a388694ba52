/*
 * Shows the items of one shop category in a scrollable grid whose column and row counts come from
 * UiResources when the screen is built. showScreen stores the context's category in categoryModel
 * and restores the grid's scroll position. The screen listens to that model, and on each change
 * with a non-null category it clears focus and revalidates. Revalidation first sends CHANGED_ALL
 * to the items model so that the grid is rebuilt. Escape moves to the parent category, or home at
 * the root.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Point;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.screens.models.ShopCategoryItemsModel;
import net.garvetra.tso.ui.screens.models.ShopCategoryModel;

public class ShopScreenByCategory extends BaseScreen<CategoryViewContext> implements ModelDataListener {
	
	@UiAutowire
    private ScreenNavigator navi;
	
	private static final String SHOP_GRID = "shop.grid";
	
	@UiModel("shop.byCategory")
	protected ShopCategoryModel categoryModel;
	
	@UiModel("shop.byCategory.items")
	private ShopCategoryItemsModel categoryItemsModel;
	
	@UiPanelComponent(id= SHOP_GRID)
	private UiScrollGridPanel grid;
	
	public ShopScreenByCategory() {
		super(UiResources.getPanel("screen.shopCategories"), TsoScreen.shopByCategory);
		
		categoryModel.addModelDataListener(this);
		changePanelGrid();
	}
	
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		
		// No category yet means nothing to show, so focus and layout are left untouched.
		if (categoryModel.getCategory() == null)
			return;
		
		shopManager.getParentCategory(categoryModel.getCategory());
		
		changeFocus(null);

		revalidateRecursive();
	}
	
	@Override
	public void revalidateRecursive() {
		// The items model is refreshed before the base revalidation so the grid lays out the new
		// items.
		categoryItemsModel.modelDataChanged(new ModelChangedEvent(grid, ModelChangedEvent.CHANGED_ALL));
		super.revalidateRecursive();
	}
	
	@Override
	public void showScreen(CategoryViewContext context) {
		super.showScreen(context);
		DtoShopCategory category = context.getCategory();
		categoryModel.setCurrentCategory(category);
		((BaseScrollablePanel) getPanel(SHOP_GRID)).setScrollPosition(context.getItemScrollPos());
	}
	
	protected void changePanelGrid(){
		Point gridConfig = UiResources.getInstance().getGridConfig();
		grid.setGridColumns(gridConfig.x);
		grid.setGridRows(gridConfig.y);
	}

	@Override
	public CategoryViewContext getCurrentContext() {
		return new CategoryViewContext(categoryModel.getCategory(),0,categoryItemsModel.getSorting(),((BaseScrollablePanel) getPanel(SHOP_GRID)).getScrollPosition());
	}
	
	@Override
	public void onEscapePressed() {
		// A null parent id marks a root category, so Escape goes home; otherwise the parent
		// becomes the current category and the screen stays open.
		if(categoryModel.getCategory().getParentId()==null){
			navigator.navigateHome();
		}
		else {
			categoryModel.setCurrentCategory(shopManager.getCategory(categoryModel.getCategory().getParentId()));
		}
	}
	
	@Override
	protected boolean isBarcodeListener() {
		return true;
	}
	
	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}
	
	@Override
	protected boolean isBasketActive() {
		return true;
	}
	
	@Override
	public boolean isSearchActive() {
		return true;
	}
	
}
