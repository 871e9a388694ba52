package net.garvetra.tso.ui.events;

/**
 * This is an item scroll handler interface.
 *
 */
public interface ItemScrollListener {

	/**
	 * Implement this to perform specific actions when
	 * items were scrolled.
	 */
	void itemScrolled(ItemScrollEvent e);
	
}
