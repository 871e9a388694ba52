/*
 * Callback for tab presses, told whether shift was held as well.
 */
package net.garvetra.tso.ui.events;

public interface TabKeyListener {

	void onTabPressed(boolean wasShiftPressed);
}
