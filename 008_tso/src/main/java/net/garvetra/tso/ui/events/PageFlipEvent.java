package net.garvetra.tso.ui.events;

import javax.swing.JComponent;

/**
 * Fired with ID_CARD_FLIPPED. DefaultFlipModel resets to page 0 of 1 total, so page numbers count
 * from zero there.
 */
public class PageFlipEvent extends UiEvent {

	private static final long serialVersionUID = 5111357377948417118L;

	private int oldPage;
	private int newPage;
	private int totalPages;

	/**
	 * This is page flip event, fired by model
	 * when the current page changes.
	 * @param oldPage last page selected
	 * @param newPage newly selected page
	 * @param totalPages total number of pages
	 */
	public PageFlipEvent(JComponent source, int oldPage, int newPage, int totalPages) {
		super(source, UiEvent.ID_CARD_FLIPPED);
		this.oldPage = oldPage;
		this.newPage = newPage;
		this.totalPages = totalPages;
	}
	
	public int getOldPage() {
		return oldPage;
	}
	
	public int getNewPage() {
		return newPage;
	}
	
	public int getTotalPages() {
		return totalPages;
	}

}
