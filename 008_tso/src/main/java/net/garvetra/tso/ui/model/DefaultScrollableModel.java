/*
 * Adds item-scroll listener bookkeeping to the base model: listeners sit in a set, and
 * fireItemsScrolled wraps its arguments in one ItemScrollEvent that it hands to each of them.
 */
package net.garvetra.tso.ui.model;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import net.garvetra.tso.ui.events.ItemScrollEvent;
import net.garvetra.tso.ui.events.ItemScrollListener;

public abstract class DefaultScrollableModel extends DefaultUiModel implements DynamicItemsModel {

	/**
	 * A HashSet, so registering the same listener twice keeps one entry, and delivery order is
	 * unspecified.
	 */
	protected Set<ItemScrollListener> scrollListeners = new HashSet<>();

	@Override
	public void addItemScrollListener(ItemScrollListener l) {
		this.scrollListeners.add(l);
	}

	@Override
	public void removeItemScrollListener(ItemScrollListener l) {
		this.scrollListeners.remove(l);
	}

	@Override
	public void fireItemsScrolled(JComponent source, int oldItem, int newItem, int visibleItems) {
		ItemScrollEvent e = new ItemScrollEvent(source, oldItem, newItem, visibleItems);
		for(ItemScrollListener l: scrollListeners) {
			l.itemScrolled(e);
		}
	}
}
