/*
 * Callback for navigation keys, given one of four Direction values.
 */
package net.garvetra.tso.ui.events;

public interface NavKeyListener {
	
	public static enum Direction { up, down, left, right }

	public void onNavigate(Direction direction);
}
