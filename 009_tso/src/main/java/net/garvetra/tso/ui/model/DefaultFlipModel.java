/*
 * Scrollable model that also tracks paging. firePageFlip records the current and total page
 * reported by the grid and forwards a PageFlipEvent to every registered flip listener. A data
 * change resets paging to the first of one page.
 */
package net.garvetra.tso.ui.model;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;

public abstract class DefaultFlipModel extends DefaultScrollableModel implements FlipGridModel
{
	protected int totalPages;
	public int currentPage;
	/**
	 * A HashSet, so registering the same listener twice has no effect and notification order is
	 * not fixed.
	 */
	protected Set<PageFlipListener> flipListeners = new HashSet<>();
	
	@Override
	public void addPageFlipListener(PageFlipListener listener)
	{
		flipListeners.add(listener);
	}
	
	@Override
	public void removePageFlipListener(PageFlipListener listener)
	{
		flipListeners.remove(listener);
	}
	
	//note that totalPages is maintained by model AND by grid simultaneously
	@Override
	public void firePageFlip(JComponent source, int oldPage, int newPage, int totalPages)
	{
		this.totalPages = totalPages;
		this.currentPage = newPage;
		
		PageFlipEvent e = new PageFlipEvent(source, oldPage, newPage, totalPages);
		for(PageFlipListener l : flipListeners)
			l.pageFlip(e);
	}
	
	@Override
	public int getTotalPages()
	{
		return totalPages;
	}
	
	@Override
	public int getCurrentPage()
	{
		return currentPage;
	}

	@Override
	public void fireModelChanged(int what)
	{
		// Any mask with the data bit, CHANGED_ALL included, resets paging before listeners see the
		// event, so they read page 0 of 1.
		if((what & ModelChangedEvent.CHANGED_DATA)!=0)
		{
			currentPage = 0;
			totalPages = 1;
		}
		super.fireModelChanged(what);
	}
}
