/*
 * Mirrors a paging model as a row of cloned components, one per page, with only the clone for the
 * current page enabled. The constructor subscribes to page flips. Each flip stores the new page
 * count and current page before firing an event.
 */
package net.garvetra.tso.ui.screens.models;

import javax.swing.JComponent;

import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.PagingModel;

public class MainScreenGridPagingModel extends DefaultUiModel implements ComponentsCloningModel, PageFlipListener {

	private PagingModel pagingModel;
	/**
	 * Starts with one page and the first page current until the first flip arrives.
	 */
	private int nPages = 1;
	private int nCurrentPage = 0;
	
	public MainScreenGridPagingModel(PagingModel pagingModel) {
		this.pagingModel = pagingModel;
		pagingModel.addPageFlipListener(this);
	}
	
	@Override
	public int getCloneCount() {
		return nPages;
	}
	
	@Override
	public void prepareComponent(int n, UiComponent component) {
		updateComponentState(n, component);
	}
	
	@Override
	public void updateComponentState(int n, UiComponent component) {
		((JComponent) component).setEnabled(n == nCurrentPage);
		((JComponent) component).repaint();
	}

	@Override
	public void pageFlip(PageFlipEvent e) {
		int oldPages = nPages;
		nPages = e.getTotalPages();
		this.nCurrentPage = e.getNewPage();
		// page count changed: the set of cloned components has to be rebuilt
		if(oldPages != nPages)
			fireModelChanged(1);
		else 
			fireModelChanged(2); 
	}

}
