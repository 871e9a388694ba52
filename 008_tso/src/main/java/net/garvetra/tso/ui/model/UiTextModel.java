/*
 * Model supplying one text string, on top of base listener support.
 */
package net.garvetra.tso.ui.model;

public interface UiTextModel extends UiModel {
	
	public String getText();

}
