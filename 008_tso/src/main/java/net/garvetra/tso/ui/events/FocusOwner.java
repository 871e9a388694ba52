package net.garvetra.tso.ui.events;

import net.garvetra.tso.ui.components.UiComponent;

/**
 * This interface help implement
 * components focus moving.
 * 
 */
public interface FocusOwner {

	/**
	 * Both take the current UiComponent and return a UiComponent, by direction or group.
	 */
	public UiComponent moveFocus(NavKeyListener.Direction direction, UiComponent current);
	public UiComponent focusGroup(UiComponent current);
	
}
