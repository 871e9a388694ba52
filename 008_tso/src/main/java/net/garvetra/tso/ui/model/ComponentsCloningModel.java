package net.garvetra.tso.ui.model;

import net.garvetra.tso.ui.components.UiComponent;

public interface ComponentsCloningModel extends UiModel {

	/**
	 * cloneIdx selects one clone; prepare sets model properties, update refreshes its state.
	 */
	public int getCloneCount();
	
	/**
	 * Sets up model-related properties
	 * of a cloned UI component.
	 */
	public void prepareComponent(int cloneIdx, UiComponent container);

	/**
	 * Updates component state for the
	 * given clone index.
	 */
	public void updateComponentState(int cloneIdx, UiComponent container);
}
