/*
 * Model that adds a single boolean visibility flag to the base contract.
 */
package net.garvetra.tso.ui.model;

public interface UiVisibilityModel extends UiModel {
	
	public boolean isVisible();

}
