/*
 * Base AWT event for the UI, defining custom ids for card flips, model changes, filter choices and
 * item scrolls that subclasses pass upward.
 */
package net.garvetra.tso.ui.events;

import java.awt.AWTEvent;

public class UiEvent extends AWTEvent {
    private static final long serialVersionUID = 1L;

    public static final int ID_CARD_FLIPPED = 0x1000F01;

    public static final int ID_MODEL_CHANGED = 0x1000F02;
    
    public static final int ID_FILTER_CHOOSE = 0x1000F03;
    
    public static final int ID_ITEM_SCROLLED = 0x1000F04;

    public UiEvent(Object source, int id) {
        super(source, id);
    }
}
