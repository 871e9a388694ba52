/*
 * Font face states; XmlFont needs normal and falls back to it.
 */
package net.garvetra.tso.config.jaxb.ui;

public enum UiState {
	
	normal,
	disabled,
	armed
	;

}
