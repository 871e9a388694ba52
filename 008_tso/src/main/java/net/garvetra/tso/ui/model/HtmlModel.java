/*
 * Model supplying its content as a single HTML string.
 */
package net.garvetra.tso.ui.model;

public interface HtmlModel extends UiModel {
	
	public String getHtml();
}
