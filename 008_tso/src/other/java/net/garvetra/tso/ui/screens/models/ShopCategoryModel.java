/*
 * Tracks the selected shop category and the row of categories shown as toggle buttons around it.
 * setCurrentCategory picks the list: the subcategories if there are any, or else the siblings.
 * Clicking a deepest category only changes the selection and fires 6; clicking any other category
 * opens a new category screen. The display methods step back from a selected leaf to the listing
 * category, and from there to its parent.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ItemScrollListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.DynamicItemsModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;

public class ShopCategoryModel extends DefaultUiModel implements DynamicItemsModel, ActionListener {
	private DtoShopCategory category;
	private ShopManager shop = Main.findService(ShopManager.class);
	private List<DtoShopCategory> list;
	private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
	private DtoShopCategory listingCategory;

	/**
	 * A leaf lists its siblings with its parent as the listing category. A top-level leaf has no
	 * parent, so it becomes its own listing category. Fires 5.
	 */
	public void setCurrentCategory(DtoShopCategory category) {
		this.category = category;
		list = shop.getSubcategories(category);
		if (list.isEmpty()) {
			list = shop.getSiblingCategories(category);
			this.listingCategory = shop.getParentCategory(category);
			if (listingCategory == null) {// this category is top level, but has
											// no children; it means that some
											// of top-level categories is a leaf
				listingCategory = category;
			}
		} else {
			listingCategory = category;
		}
		fireModelChanged(5);
	}

	public DtoShopCategory getListingCategory() {
		return listingCategory;
	}

	@Override
	public int getTotalItems() {
		return list == null ? 0 : list.size();
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		UiToggleButton b = (UiToggleButton) component;
		b.setText(list.get(nItem).getName());
		// Requires a non-null category. The button whose id matches the current category is the
		// one marked as selected.
		b.setSelected(Objects.equals(list.get(nItem).getShopCatId(), category.getShopCatId()));
		b.setActionCommand(list.get(nItem).getShopCatId());
		// Removing before adding keeps a single registration when buttons are reused.
		b.removeActionListener(this);
		b.addActionListener(this);
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
		UiToggleButton b = (UiToggleButton) component;
		// Clears the whole button group's selection once the selected button no longer matches the
		// current category, for example after displayListingCategory.
		if (b.isSelected() && !Objects.equals(list.get(nItem).getShopCatId(), category.getShopCatId())) {
			((JToggleButton.ToggleButtonModel) b.getModel()).getGroup().clearSelection();
		}
	}

	@Override
	public void addItemScrollListener(ItemScrollListener l) {
		;// ignore
	}

	@Override
	public void removeItemScrollListener(ItemScrollListener l) {
		;// ignore
	}

	@Override
	public void fireItemsScrolled(JComponent source, int nOldItem, int nNewItem, int visibleItems) {
		;// ignore
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The action command is the category id as text; a non-numeric id throws
		// NumberFormatException.
		DtoShopCategory clickedCategory = shop.getCategory(Integer.parseInt(e.getActionCommand()));
		if (shop.isDeepestCategory(clickedCategory)) {
			category = clickedCategory;
			((UiToggleButton) e.getSource()).setSelected(true);
			fireModelChanged(6);
		} else {
			navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(clickedCategory));
		}
	}

	public DtoShopCategory getCategory() {
		return category;
	}

	public void displayListingCategory() {
		// Fires only when the selection differs from the listing category.
		if (!listingCategory.getShopCatId().equals(category.getShopCatId())) {
			category = listingCategory;
			fireModelChanged(6);
		}
	}

	public void displayParentCategory() {
		// The first call returns from a selected leaf to the listing category; only a later call
		// moves up to the parent, and nothing happens at top level.
		if (!listingCategory.getShopCatId().equals(category.getShopCatId())) {
			displayListingCategory();
		} else {
			DtoShopCategory parent = shop.getParentCategory(category);
			if (parent != null) {
				setCurrentCategory(parent);
			}
		}
	}
}
