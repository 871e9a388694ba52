/*
 * Popup holding a scrollable grid of filter values for one shop item parameter, typed to return a
 * FilterListedValue. The constructor sets the title from the parameter's name and wires the two
 * scroll buttons to move the grid, and Escape closes the popup with null.
 */
package net.garvetra.tso.ui.screens.dialogs;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.shop.EnumedShopItemParameter;
import net.garvetra.tso.core.shop.FilterListedValue;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.events.EscapeKeyListener;

public class MultiSelectValueDialog extends UiPopupBox<FilterListedValue> implements EscapeKeyListener {

	private static final long serialVersionUID = 1L;

	private static final String DLG_FILTER_LIST_PAGING_DIGITS = "dlg.filter.list.paging.digits";
	private static final String DLG_FILTER_LIST_PAGING_NATURAL = "dlg.filter.list.paging.natural";
	private static final String DLG_FILTER_LIST_PAGING_EN = "dlg.filter.list.paging.en";
	private static final String PAGING_DIGITS = "paging.digits";
	private static final String PAGING_NATURAL = "paging.natural";
	private static final String PAGING_ENGLISH = "paging.english";
	private static final String LABEL_NAME = "label.name";
	private static final String BTN_APPLY = "btn.apply";
	private static final String BTN_CLOSE = "btn.close";
	private static final String BTN_CLEAR = "btn.clear";
	private static final String SCROLL_RIGHT = "scroll.right";
	private static final String GRID_ITEMS = "grid.items";
	private static final String DLG_FILTER_LIST = "dlg.filter.list";
	private static final String SCROLL_LEFT = "scroll.left";

	/**
	 * Each scroll click looks the grid panel up by id again, then calls scrollLess for the left
	 * button or scrollMore for the right one.
	 */
	public MultiSelectValueDialog(EnumedShopItemParameter parameter, FilterListedValue value) {
		super(UiResources.getPanel("popup.filter.list"), 0);
		((UiButton) panel.getById(SCROLL_LEFT)).addActionListener((e) -> ((UiScrollGridPanel) panel.getPanel(GRID_ITEMS)).scrollLess());
		((UiButton) panel.getById(SCROLL_RIGHT)).addActionListener((e) -> ((UiScrollGridPanel) panel.getPanel(GRID_ITEMS)).scrollMore());
		((UiLabel) panel.getById(LABEL_NAME)).setText(parameter.getName());
		
	}

	/**
	 * Escape returns null as the dialog's result.
	 */
	@Override
	public void onEscapePressed() {
		endModal(null);
	}
	
}
