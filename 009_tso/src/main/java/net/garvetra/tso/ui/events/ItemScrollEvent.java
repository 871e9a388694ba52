/*
 * Wraps a scroll change in an AWT event that records the previous item, the new item and how many
 * items are visible, all set once at construction.
 */
package net.garvetra.tso.ui.events;

public class ItemScrollEvent extends UiEvent {
    private static final long serialVersionUID = 1L;

    private int oldItem;
    private int newItem;
    private int visibleItems;

    public ItemScrollEvent(Object source, int oldItem, int newItem, int visibleItems) {
        // Passing the fixed scroll id lets listeners tell this event apart from other UiEvent
        // kinds.
        super(source, UiEvent.ID_ITEM_SCROLLED);
        this.oldItem = oldItem;
        this.newItem = newItem;
        this.visibleItems = visibleItems;
    }

    public int getOldItem() {
        return oldItem;
    }

    public int getNewItem() {
        return newItem;
    }
    
    public int getVisibleItems() {
    	return visibleItems;
    }
}
