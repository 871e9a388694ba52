package net.garvetra.tso.ui.model;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;

/**
 * This class stores the model data listeners.
 * It has a fireModelChanged() method for
 * derived classes to issue update event
 * notifications.
 */
public class DefaultUiModel implements UiModel {


	protected Set<ModelDataListener> dataListeners = new HashSet<>();

	@Override
	public void addModelDataListener(ModelDataListener l) {
		this.dataListeners.add(l);
	}

	@Override
	public void removeModelDataListener(ModelDataListener l) {
		this.dataListeners.remove(l);
	}

	@Override
	public void fireModelChanged(int whatChanged) {

		// The event source is the model itself, not a component.
		ModelChangedEvent e = new ModelChangedEvent(this, whatChanged);
		for(ModelDataListener l: dataListeners) {
			l.modelDataChanged(e);
		}
	}

	/**
	 * Notifies only listeners placed inside a visible AppScreen.
	 */
	public void fireAnimation() {
		ModelChangedEvent e = new ModelChangedEvent(this, ModelChangedEvent.CHANGED_ANIMATION);
		for(ModelDataListener l: dataListeners) {
			boolean visible = false;
			// Only listeners that are JComponents can qualify. The walk stops at the nearest
			// AppScreen ancestor and uses only its visibility. Listeners outside any AppScreen
			// never get animation events.
			Object p = l;
			while(p != null && p instanceof JComponent) {
				if(p instanceof AppScreen) {
					visible = ((JComponent) p).isVisible();
					break;
				}
				p = ((JComponent) p).getParent();
			}
			if(visible){
				l.modelDataChanged(e);
			}
		}
	}
}
