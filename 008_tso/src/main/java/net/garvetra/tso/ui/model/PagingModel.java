package net.garvetra.tso.ui.model;

import javax.swing.JComponent;

import net.garvetra.tso.ui.events.PageFlipListener;

public interface PagingModel {
	public int getTotalPages();
	public int getCurrentPage();

	public void addPageFlipListener(PageFlipListener l);

	public void removePageFlipListener(PageFlipListener l);

	/**
	 * Fires page flip events to the registered listeners
	 */
	void firePageFlip(JComponent source, int oldPage, int newPage, int totalPages);

	/**
	 * Loads pages in the given range to cache.
	 */
	public void preFetchPage(int startPage, int endPage);
}
