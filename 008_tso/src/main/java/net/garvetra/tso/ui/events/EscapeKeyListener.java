/*
 * Single-method callback for an escape key press, implemented by listeners.
 */
package net.garvetra.tso.ui.events;

public interface EscapeKeyListener {
	void onEscapePressed();
}
