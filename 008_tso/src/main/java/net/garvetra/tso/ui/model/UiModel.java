/*
 * Base model contract: add and remove data listeners, and notify them of changes.
 */
package net.garvetra.tso.ui.model;

import net.garvetra.tso.ui.events.ModelDataListener;

public interface UiModel {
	void addModelDataListener(ModelDataListener l);
	void removeModelDataListener(ModelDataListener l);
	void fireModelChanged(int whatChanged);
}
