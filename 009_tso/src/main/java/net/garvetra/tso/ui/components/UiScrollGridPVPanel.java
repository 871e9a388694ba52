/*
 * Grid panel whose cells use one of two cell schemes per item: the second child element of the
 * scheme for items the model reports as video points, the first otherwise. recalcPanels refills
 * the three flip panels around the page at the current offset, and recalcPanel refills one panel
 * in place. Both set the shared cellScheme field before checkAndCreatePanel builds or reuses the
 * cell.
 */
package net.garvetra.tso.ui.components;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.garvetra.tso.config.jaxb.ui.XmlElement;
import net.garvetra.tso.config.jaxb.ui.XmlGridPVPanel;
import net.garvetra.tso.ui.screens.models.ShopItemModel;

public class UiScrollGridPVPanel extends UiScrollGridPanel {

	private static final long serialVersionUID = 1L;

	public UiScrollGridPVPanel(XmlGridPVPanel element) {
		super(element);
	}

	@Override
	public void recalcPanels(int newSize) {
		if (newSize <= 0)
			return;

		// Reset cached elements
		gridItems.clear();

		// Page shown in the middle panel; panel i shows page nPanel-1+i. Example: a 2x3 grid with
		// offset 1200 and newSize 600 gives nPanel 2, so the panels hold items 6-11, 12-17 and
		// 18-23.
		int nPanel = offset/newSize;
		int idxMid = 1; // Show with index 1 at center
		
		for (int i=0; i<3; i++) {
			JPanel panel = flipPanels.get(i);
			panel.removeAll();
			
			int nFirstItem = Math.max(0, ((nPanel-idxMid+i) * (getGridRows()*getGridColumns())));
			// On page 0 the first panel gets page -1, so nFirstItem clamps to 0 and nLastItem
			// becomes -1. No prefetch is done, and the negative indices are skipped below.
			int nLastItem = Math.max(((nPanel-idxMid+i+1) * (getGridRows()*getGridColumns())),nFirstItem)-1;
			if(nFirstItem>=0&&nLastItem>=nFirstItem)
			gridModel.preFetchPage(nFirstItem, nLastItem);
			
			for (int nItem=0; nItem<getGridRows()*getGridColumns(); nItem++) {
				int idxItem = (nPanel-idxMid+i) * (getGridRows()*getGridColumns()) + nItem; 
				if (idxItem >= gridModel.getTotalItems())
					break;		// last Item

				if (idxItem < 0)
					continue;
					// This cast requires the grid model to be a ShopItemModel.PicturesModel.
					if(!((ShopItemModel.PicturesModel)gridModel).isVideoPoint(idxItem)){
						cellScheme = (XmlElement) scheme.getElements().get(0);
					}else{
						cellScheme = (XmlElement) scheme.getElements().get(1);
					}
				checkAndCreatePanel(idxItem, panel);
			}
			panel.revalidate();
			panel.repaint();
		}
		
		// synchronize model
		updateModelPaging(offset, offset, true);
		updateModelScrollPos(offset, offset, true);
	}
	@Override
	public void recalcPanel(JPanel panel, int nPanel){  // recalc for flipPanel when we don't want flip it
		panel.removeAll();
		int nFirstItem = Math.max(0, (nPanel) * (getGridColumns()*getGridRows()));
		int nLastItem = Math.max(((nPanel+1) * (getGridColumns()*getGridRows())),nFirstItem)-1;
		if(nFirstItem>=0&&nLastItem>=nFirstItem)
		gridModel.preFetchPage(nFirstItem, nLastItem);
		
		for (int i=0; i<getGridRows()*getGridColumns(); i++) {
			int idxItem = nPanel * (getGridColumns()*getGridRows()) + i; 
			if (idxItem >= gridModel.getTotalItems())
				break;		// last Item

			if (idxItem < 0)
					continue;
				if(!((ShopItemModel.PicturesModel)gridModel).isVideoPoint(idxItem)){
					cellScheme = (XmlElement) scheme.getElements().get(0);
				}else{
					cellScheme = (XmlElement) scheme.getElements().get(1);
				}
			
			checkAndCreatePanel(idxItem, panel);
		}
		panel.revalidate();
		panel.repaint();
	
	}


	private void checkAndCreatePanel(int idxItem, JPanel panel){
			// Components already in the cache are reused. Because recalcPanels clears the cache
			// first, each of its cells is built anew through createComponent and prepareComponent,
			// while recalcPanel keeps the cached ones.
			if (!gridItems.containsKey(idxItem)) {
				JComponent c = createComponent(cellScheme);
				gridModel.prepareComponent(idxItem, (UiComponent)c);
				gridItems.put(idxItem, (UiComponent)c);
				panel.add(c);	
			}else{
				JComponent c = (JComponent) gridItems.get(idxItem);
				panel.add(c);
			}	
	}
	
	
}
