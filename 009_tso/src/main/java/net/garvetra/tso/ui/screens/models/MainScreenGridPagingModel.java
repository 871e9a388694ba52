/*
 * Keeps one page-indicator clone per page of a PagingModel and enables only the clone for the
 * current page. Page flip events update the page count and current page, then notify listeners
 * with a data change when the count changed, or a state change otherwise.
 */
package net.garvetra.tso.ui.screens.models;

import javax.swing.JComponent;

import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.PagingModel;

public class MainScreenGridPagingModel extends DefaultUiModel implements ComponentsCloningModel, PageFlipListener {

    private PagingModel pagingModel;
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
        System.out.println("MainScreenGridPagingModel prepareComponent");
        updateComponentState(n, component);
    }

    /**
     * Example: three pages with page 1 current: clone 1 is enabled, clones 0 and 2 are disabled,
     * and each is repainted.
     */
    @Override
    public void updateComponentState(int n, UiComponent component) {
        ((JComponent)component).setEnabled(n == nCurrentPage);
        ((JComponent)component).repaint();
    }

    @Override
    public void pageFlip(PageFlipEvent e) {
        int oldPages = nPages;
        nPages = e.getTotalPages();
        nCurrentPage = e.getNewPage();

        // A new page count changes how many clones exist, so it fires a data change; a flip that
        // only changes the current page fires a state change.
        if(oldPages != nPages)
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        else
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);

    }
}
