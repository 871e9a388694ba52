/*
 * Callback receiving ModelChangedEvent notifications, whose event carries a bitmask of changes.
 */
package net.garvetra.tso.ui.events;

public interface ModelDataListener {
	
	void modelDataChanged(ModelChangedEvent e);
}
