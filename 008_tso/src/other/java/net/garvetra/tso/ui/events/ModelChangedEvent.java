/*
 * Event carrying a bitmask of which model aspects changed; the constants are single bits meant to
 * be combined.
 */
package net.garvetra.tso.ui.events;

public class ModelChangedEvent extends UiEvent {

	/**
	 * -1 has every bit set, so any (what & flag) test passes.
	 */
	public static final int CHANGED_ALL = -1;
	/**
	 * Combine flags with OR: CHANGED_DATA | CHANGED_STATE gives 3.
	 */
	public static final int CHANGED_DATA = 1;
	public static final int CHANGED_STATE = 1 << 1;
	public static final int CHANGED_DEPENDENT_CONTENT = 1 << 2;
	public static final int CHANGED_ANIMATION = 1 << 3;
	
	public static final int SCROLL_LAST = 1 << 4;

	private static final long serialVersionUID = 2323267030562756249L;

	private int whatChanged;

	public ModelChangedEvent(Object source, int whatChanged) {
		super(source, UiEvent.ID_MODEL_CHANGED);
		this.whatChanged = whatChanged;
	}
	
	public int getWhatChanged() {
		return whatChanged;
	}
}
