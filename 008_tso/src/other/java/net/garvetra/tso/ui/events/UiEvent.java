/*
 * Base AWTEvent for the UI's custom events; subclasses pass one of the distinct id constants below
 * so getID() tells their kinds apart.
 */
package net.garvetra.tso.ui.events;

import java.awt.AWTEvent;

public class UiEvent extends AWTEvent {
	
	public static final int ID_CARD_FLIPPED = 16781057;
	public static final int ID_MODEL_CHANGED = 16781058;
	public static final int ID_FILTER_CHOOSE = 16781059;
	public static final int ID_ITEM_SCROLLED = 16781060;

	public UiEvent(Object source, int id) {
		super(source, id);
	}
}
