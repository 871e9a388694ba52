/*
 * Adds page state and page-flip listeners to the scrollable model: firePageFlip records the new
 * page and total before notifying listeners, and a data change resets paging.
 */
package net.garvetra.tso.ui.model;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;

public abstract class DefaultFlipModel extends DefaultScrollableModel implements FlipGridModel {
	
	protected int totalPages;
	protected int currentPage;

	protected Set<PageFlipListener> flipListeners = new HashSet<>();

	@Override
	public void addPageFlipListener(PageFlipListener l) {
		this.flipListeners.add(l);
	}

	@Override
	public void removePageFlipListener(PageFlipListener l) {
		this.flipListeners.remove(l);
	}

	@Override
	public void firePageFlip(JComponent source, int oldPage, int newPage, int totalPages) {
		// State is stored before any listener runs, so a listener calling getCurrentPage already
		// sees newPage.
		this.totalPages = totalPages;
		this.currentPage = newPage;
		PageFlipEvent e = new PageFlipEvent(source, oldPage, newPage, totalPages);
		for(PageFlipListener l: flipListeners) {
			l.pageFlip(e);
		}
	}
	
	public int getTotalPages() {
		return totalPages;
	}
	
	@Override
	public int getCurrentPage() {
		return this.currentPage;
	}
	
	@Override
	public void fireModelChanged(int what) {
		// Any mask with the CHANGED_DATA bit, including CHANGED_ALL (-1), resets to page 0 of 1;
		// CHANGED_STATE (2) alone leaves paging untouched.
		if((what & ModelChangedEvent.CHANGED_DATA) != 0) { // new data resets paging
			currentPage = 0;
			totalPages = 1;
		}
		super.fireModelChanged(what);
	}
}
