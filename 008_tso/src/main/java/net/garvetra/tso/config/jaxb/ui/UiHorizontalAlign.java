/*
 * Horizontal alignment values for hAlign attributes, defaulting to center.
 */
package net.garvetra.tso.config.jaxb.ui;

public enum UiHorizontalAlign {

	center,
	left,
	right,
	;
	
}
