/*
 * Text model that also reports a boolean hot state.
 */
package net.garvetra.tso.ui.model;

public interface UiStateTextModel extends UiTextModel {
	
	public boolean isHot();
}
