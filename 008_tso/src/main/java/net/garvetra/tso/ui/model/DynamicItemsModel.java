package net.garvetra.tso.ui.model;

import javax.swing.JComponent;

import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.events.ItemScrollListener;

public interface DynamicItemsModel extends UiModel {

	/**
	 * Fully qualified key string, so it does not clash with other attribute keys.
	 */
	static final String ATTR_ITEM_POSITION = "net.garvetra.tso.ui.model.DynamicItemsModel.position";

	public int getTotalItems();

	public void addItemScrollListener(ItemScrollListener l);

	public void removeItemScrollListener(ItemScrollListener l);

	/**
	 * Sets up those properties of the component
	 * that depend on the model structure.
	 */
	public void prepareComponent(int pos, UiComponent container);

	/**
	 * Updates the component state for the
	 * given item position
	 */
	public void updateComponentState(int pos, UiComponent container);


	/**
	 * DefaultScrollableModel builds one ItemScrollEvent from these values for all scroll
	 * listeners.
	 */
	public void fireItemsScrolled(JComponent source, int oldPos, int newPos, int visibleItems);
}
