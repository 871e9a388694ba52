package net.garvetra.tso.ui.events;

/**
 * This is item scrolling event, fired by model
 * when items are scrolled. It contains the previous
 * and the new first item index and the number
 * of visible items.
 */
public class ItemScrollEvent extends UiEvent {

	/**
	 * Values are fixed at construction. Scrolling from first item 0 to 3 with 5 shown gives 0, 3,
	 * 5.
	 */
	private int oldItem;
	private int newItem;
	private int visibleItems;

	public ItemScrollEvent(Object source, int oldItem, int newItem, int visibleItems) {
		super(source, UiEvent.ID_ITEM_SCROLLED);
		this.oldItem = oldItem;
		this.newItem = newItem;
		this.visibleItems = visibleItems;
	}

	/**
	 * Previous item index
	 */
	public int getOldItem() {
		return oldItem;
	}
	
	/**
	 * New item index
	 */
	public int getNewItem() {
		return newItem;
	}
	
	/**
	 * Number of visible items
	 */
	public int getVisibleItems() {
		return visibleItems;
	}

}
