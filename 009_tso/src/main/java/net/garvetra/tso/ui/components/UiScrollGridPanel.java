/*
 * Shows a model's items as a scrolling grid of rows × columns cells, built from three page panels
 * that are recycled as the pixel offset moves. The middle entry of flipPanels holds the page
 * containing the offset, with the previous and next pages on either side. Moving one page rotates
 * the list and refills only the panel that wrapped around; bigger jumps, size changes and model
 * data changes rebuild all three pages. Cells are created from the first scheme element, prepared
 * by the FlipGridModel and cached by absolute item index. After each move the model is told which
 * page and line are shown, and keyboard focus moves by item index and scrolls the target into
 * view.
 */
package net.garvetra.tso.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.XmlElement;
import net.garvetra.tso.config.jaxb.ui.XmlGridPanel;
import net.garvetra.tso.ui.events.FocusOwner;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.NavKeyListener;
import net.garvetra.tso.ui.model.FlipGridModel;

public class UiScrollGridPanel extends BaseScrollablePanel implements ModelDataListener, FocusOwner {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Item of grid (button, panel, etc) declared in scheme by first element
	 */
	protected XmlElement cellScheme;
	/**
	 * Horizontal gap between cells
	 */
	private int gapX;
	/**
	 * Vertical gap between cells
	 */
	private int gapY;
	
	/**
	 * Total row count - vertical grid panel
	 */
	private int nGridRows;
	/**
	 * Total column count in vertical cases is number of items in row
	 */
	private int nGridColumns;
	
	/**
	 * Number of page panels
	 */
	protected final int flipCount = 3;
	/**
	 * Ordered previous, current, next page; after every shift or rebuild, index 1 holds the page
	 * that contains the offset.
	 */
	protected List<JPanel> flipPanels = new LinkedList<JPanel>();
	
	/**
	 * Open this model and invoke it's instance methods to fill grid items with data
	 */
	public FlipGridModel gridModel;
	
	/**
	 * Internal orientation flag used in flip mode
	 */
	private boolean vertical;
	
	/**
	 * Created grid item components by absolute item index
	 */
	protected Map<Integer, UiComponent> gridItems = new HashMap<>();
	
	/**
	 * Rows and columns must be positive because every page size and cell size divides by them. The
	 * inherited model must be a FlipGridModel, and this panel registers to receive its change
	 * events.
	 */
	public UiScrollGridPanel(XmlGridPanel scheme) {
		super(scheme, (scheme.isVertical() ? Orientation.vertical : Orientation.horizontal));
		this.vertical = scheme.isVertical();
		gapX = scheme.getGapx();
		gapY = scheme.getGapy();
		setGridRows(scheme.getGridRows());
		if(getGridRows() <= 0) {
			throw new UiSchemeErrorException("Grid rows must be > 0 in panel " + scheme.getId());
		}
		setGridColumns(scheme.getGridColumns());
		if(getGridColumns() <= 0) {
			throw new UiSchemeErrorException("Grid columns must be > 0 in panel " + scheme.getId());
		}
		setLayout(new FlipLayout());
		for(int i=0; i<flipCount; i++) {
			final JPanel p = new JPanel();
			flipPanels.add(p);
			p.setOpaque(false);
			p.setLayout(new FlipCardLayout());
			if(Main.isUiDebug()) {
				p.setBorder(new MatteBorder(1, 1, 1, 1, new Color(i == 0 ? 255 : 0, i == 1 ? 255 : 0, i == 2 ? 255 : 0)));
			}
			add(p);
		}
		if(!(model instanceof FlipGridModel)) {
			throw new UiSchemeErrorException("Incorrect model for " + scheme.getId() + ". Expected FlipGridModel");
		}
		gridModel = (FlipGridModel) model;
		gridModel.addModelDataListener(this);
	}
	
	/**
	 * Refresh state of visible components and attach mouse wheel listeners to them
	 */
	protected void updatePanels() {
		// Page index of the current offset; each page spans one container length.
		int nPanel = offset / getContainerLength();
		int idxMid = 1;
		for(int i=0; i<flipCount; i++) {
			final JPanel panel = flipPanels.get(i);
			for(int nItem = 0; nItem < (getGridRows()*getGridColumns()); nItem++) {
				// Panel i shows page nPanel-1+i, so on the first page panel 0 maps to negative
				// indexes, which are skipped.
				final int idxItem = ((nPanel-idxMid+i) * (getGridRows()*getGridColumns()) + nItem);
				if(idxItem >= gridModel.getTotalItems()) {
					break;
				}
				// Only components present in the panel are updated, since the last page may hold
				// fewer than rows × columns cells.
				if(idxItem >= 0 && nItem < panel.getComponentCount()) {
					final Component c = panel.getComponent(nItem);
					// Wheel events over a cell are forwarded so that they scroll the grid.
					c.addMouseWheelListener(e -> processMouseWheelEvent(e));
					gridModel.updateComponentState(idxItem, (UiComponent) c);
				}
			}
			panel.revalidate();
		}
	}
		
	@Override
	protected void shift(int newOfs) {
		// Page indexes divide by the container length, so nothing is computed before the panel has
		// a size.
		if(getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		final int oldCard = Math.max(0, offset / getContainerLength());
		final int newCard = Math.max(0, newOfs / getContainerLength());
		// The model is notified while offset still holds the old value, which both calls compare
		// against.
		updateModelPaging(offset, newOfs, false);
		updateModelScrollPos(offset, newOfs, false);
		// A jump of more than one page leaves no reusable buffer. offset is set first because
		// recalcPanels reads it.
		if(Math.abs(oldCard-newCard) > 1) {
			offset = newOfs;
			recalcPanels(getContainerLength());
		} else if(oldCard != newCard) {
			// Moving forward rotates by -1: [A,B,C] becomes [B,C,A]. Moving back rotates by +1:
			// [A,B,C] becomes [C,A,B].
			Collections.rotate(flipPanels, oldCard-newCard);
			if(newCard > oldCard) {
				for(int i=0; i<newCard-oldCard; i++) {
					// Forward: the panel that wrapped to the end gets the page after the new one.
					// From page 0 to 1, A is refilled with page 2.
					recalcPanel(flipPanels.get(2-i), newCard+(newCard-oldCard)-i);
				}
			} else {
				for(int i=0; i<oldCard-newCard; i++) {
					// Backward: the panel moved to the front gets the page before the new one,
					// newCard-1.
					recalcPanel(flipPanels.get(i), newCard-(oldCard-newCard)+i);
				}
			}
			offset = newOfs;
		} else {
			offset = newOfs;
		}
		// Re-places the three panels for the offset within the new page.
		doLayout();
		repaint();
	}

	/**
	 * Get orientation number of lines in current mode
	 */
	private int getOrientLines() {
		// Lines along the scroll axis in one page: rows when vertical, columns otherwise.
		return vertical ? getGridRows() : getGridColumns();
	}
	
	/**
	 * Get non orientation number of lines in current mode
	 */
	private int getNonOrientLines() {
		return vertical ? getGridColumns() : getGridRows();
	}
	
	/**
	 * Update model paging state. Update model in terms of pages (cards)
	 * because of virtual page flip grid optimization
	 */
	public void updateModelPaging(int offset, int newOfs, boolean force) {
		final int nTotalColumnsOrRows = getTotalColumnsOrRows();
		// Cards are pages rounded up. With 10 total columns and 3 per page, 3 full cards plus 1
		// partial make 4.
		final int nTotalCards = nTotalColumnsOrRows / getOrientLines() + (nTotalColumnsOrRows % getOrientLines() == 0 ? 0 : 1);
		// Offsets at or within one pixel of the maximum count as the last card, so reaching the
		// end reports it. Other offsets round to the nearest page.
		final int flipOldCard = offset >= getMaxOffset() - 1
						? nTotalCards - 1
						: (int) Math.round(offset / (double) getContainerLength());
		final int flipNewCard = newOfs >= getMaxOffset() - 1 
				? nTotalCards - 1
				: (int) Math.round(newOfs / (double) getContainerLength());
		if(force || flipOldCard != flipNewCard) {
			gridModel.firePageFlip(this, flipOldCard, flipNewCard, nTotalCards);
		}
	}
	
	/**
	 * Update model scroll position in terms of lines or rows
	 */
	public void updateModelScrollPos(int oldOfs, int newOfs, boolean force) {
		// A cell is containerLength/orientLines pixels. Scrolled lines are rounded, then
		// multiplied by the cross lines. Vertical, height 600, 3 rows, 4 columns, offset 450:
		// 450/200 = 2.25 rounds to 2, times 4 gives 8.
		final int nOldLine = (int) Math.max(0L, Math.round(oldOfs / (getContainerLength() / (double) getOrientLines())) * getNonOrientLines());
		final int nNewLine = (int) Math.max(0L, Math.round(newOfs / (getContainerLength() / (double) getOrientLines())) * getNonOrientLines());
		if(force || nOldLine != nNewLine) {
			gridModel.fireItemsScrolled(this, nOldLine, nNewLine, getGridColumns() * getGridRows());
		}
	}

	@Override
	protected void lengthChanged(int newContainerLength) {
		// The container length sets every cell size, so all pages are rebuilt.
		recalcPanels(newContainerLength);
	}
	
	/**
	 * Full panels buffers recalculation with fetching page from model
	 */
	protected void recalcPanels(int newSize) {
		if(newSize <= 0) {
			return;
		}
		// Clearing the cache makes every cell component be created and prepared again.
		gridItems.clear();
		final int nPanel = offset / newSize;
		final int idxMid = 1;
		final int totalCount = getGridRows()*getGridColumns();
		for(int i=0; i<flipCount; i++) {
			final JPanel panel = flipPanels.get(i);
			panel.removeAll();
			// On page 0, panel 0 gets page -1: first is 0 and last is max(0,0)-1 = -1, so nothing
			// is prefetched and the loop's negative indexes create no cells.
			final int nFirstItem = Math.max(0, ((nPanel-idxMid+i) * totalCount));
			final int nLastItem = Math.max((nPanel-idxMid+i+1) * totalCount, nFirstItem) - 1;
			if(nFirstItem >= 0 && nLastItem >= nFirstItem) {
				gridModel.preFetchPage(nFirstItem, nLastItem);
			}
			for(int nItem = 0; nItem < totalCount; nItem++) {
				final int idxItem = ((nPanel-idxMid+i) * totalCount + nItem);
				// Stops at the end of the model, leaving the last page partly filled.
				if(idxItem >= gridModel.getTotalItems()) {
					break;
				}
				checkAndCreatePanel(idxItem, panel);
			}
			panel.revalidate();
		}
		// Forced, so the model learns the current page and line even when the offset is unchanged.
		updateModelPaging(offset, offset, true);
		updateModelScrollPos(offset, offset, true);
	}
	
	/**
	 * Recalculates panel with a page from model
	 */
	protected void recalcPanel(JPanel panel, int nPanel) {
		// Unlike recalcPanels, gridItems is kept, so cells already created for this page's indexes
		// are reused.
		panel.removeAll();
		final int totalCount = getGridRows() * getGridColumns();
		final int nFirstItem = Math.max(0, nPanel * totalCount);
		final int nLastItem = Math.max((nPanel + 1) * totalCount, nFirstItem) - 1;
		if(nFirstItem >= 0 && nLastItem >= nFirstItem) {
			gridModel.preFetchPage(nFirstItem, nLastItem);
		}
		for(int i = 0; i < totalCount; i++) {
			final int idxItem = (nPanel * totalCount + i);
			if(idxItem >= gridModel.getTotalItems()) {
				break;
			}
			checkAndCreatePanel(idxItem, panel);
		}
		panel.revalidate();
	}
	
	/**
	 * Add or update or create component in grid panel by index
	 */
	private void checkAndCreatePanel(int idxItem, JPanel panel) {
		if(idxItem >= 0) {
			if(!gridItems.containsKey(idxItem)) {
				// A new cell is built from the template and prepared by the model before it is
				// cached and shown.
				final JComponent c = createComponent(cellScheme);
				gridModel.prepareComponent(idxItem, (UiComponent) c);
				gridItems.put(idxItem, (UiComponent) c);
				panel.add(c);
			} else {
				final JComponent c = (JComponent) gridItems.get(idxItem);
				// Swing's Container.add first removes a component from any previous parent, so a
				// cached cell moves to this panel.
				panel.add(c);
			}
		}
	}

	/**
	 * Count all cells under layed out current panel content length
	 */
	@Override
	protected int getContentLength() {
		// Length 600, 3 columns per page and 10 columns in total give 600 × 10 / 3 = 2000 pixels.
		return getContainerLength() * getTotalColumnsOrRows() / getOrientLines();
	}
	
	@Override
	public void layoutComponents() throws UiSchemeErrorException {
		removeAll();
		if(scheme.getElements() == null || scheme.getElements().isEmpty()) {
			throw new UiSchemeErrorException("No internal elements for panel " + scheme.getId());
		}
		// The first scheme element is the template for every cell; a null or empty element list is
		// rejected above.
		cellScheme = (XmlElement) scheme.getElements().get(0);
	}
	
	/**
	 * Count total length of panel's model's elements under current scenario (horizontal/vertical)
	 */
	private int getTotalColumnsOrRows() {
		final int nItems = gridModel.getTotalItems();
		if(vertical) {
			// Vertical: rows rounded up, e.g. 10 items in 4 columns need 3 rows.
			return (nItems / getGridColumns()) + (nItems % getGridColumns() != 0 ? 1 : 0);
		} else {
			// Horizontal pages fill row by row, so a partial last page uses min(remaining,
			// columns) columns. 3 columns, 2 rows, 14 items: 2 full pages give 6, remainder 2
			// gives 8. With 17 items the remainder 5 is capped at 3, giving 9.
			final int nFullScreens = nItems/(getGridRows()*getGridColumns());
			int remn = 0;
			if(nItems - (nFullScreens * getGridRows() * getGridColumns()) > getGridColumns()) {
				remn = getGridColumns();
			} else {
				remn = nItems - (nFullScreens * getGridRows() * getGridColumns());
			}
			return nFullScreens * getGridColumns() + remn;
		}
	}

	/**
	 * Normalize offset, round it to cell borders
	 */
	@Override
	protected int snapOffset(int newOfs) {
		// Cell size uses integer division. For length 600 and 3 lines it is 200, so 350 rounds to
		// 1.75 → 2 → 400, then is clamped to [0, max offset].
		return Math.max(0, Math.min(getMaxOffset(), 
		(int) Math.round((double) newOfs / (getContainerLength()/getOrientLines())) * (getContainerLength()/getOrientLines())));
	}
		
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// bit 1: total items changed, bit 2: visible item state changed
		if((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0) {
			// New data restarts at the top.
			offset = 0;
			recalcPanels(getContainerLength());
			updateModelPaging(offset, offset, true);
			updateModelScrollPos(offset, offset, true);
		} else if(e.getWhatChanged() != 0) {
			stopScrolling();
			recalcPanels(getContainerLength());
		} else if((e.getWhatChanged() & ModelChangedEvent.CHANGED_STATE) != 0) {
			updatePanels();
		}
		repaint();
	}
	
	/**
	 * Ensure item with given index is on the screen
	 * @param currentItem absolute index of model element
	 */
	public void ensureItemVisible(int currentItem, boolean smooth) {
		// This is the item's absolute column (horizontal) or row (vertical). With 3 columns and 2
		// rows, horizontal item 8 is column 2 of page 1, i.e. column 5.
		final int o = ((vertical ? currentItem % (getGridColumns() * getGridRows()) / getGridColumns() : currentItem % getOrientLines())
				+ (currentItem / (getGridColumns() * getGridRows())) * getOrientLines())
			* (getContainerLength()/getOrientLines());
		// The item is visible when its start lies between the offset and the start of the last
		// whole cell. With cell 200, length 600 and offset 0, starts 0 to 400 are visible; o =
		// 1000 triggers a scroll.
		if(o < offset || o > offset + getContainerLength() - (getContainerLength()/getOrientLines())) {
			if(smooth) {
				// Animated scroll when smooth, otherwise an immediate page shift; snapOffset
				// clamps the target either way.
				scrollTo(snapOffset(o));
			} else {
				shift(snapOffset(o));
			}
		}
	}
	
	/**
	 * Linear search by identity; null when the component is no cached cell.
	 */
	private Integer getItemIndex(UiComponent c) {
		for(Map.Entry<Integer, UiComponent> e : gridItems.entrySet()) {
			if(e.getValue() == c) {
				return e.getKey();
			}
			// A component with either of these ids whose parent is a cached cell resolves to that
			// cell's index.
			if(c != null && 
					("shop.item.offer".equals(c.getId()) || "shop.item.category".equals(c.getId()))
					&& e.getValue() == ((JComponent) c).getParent()) {
				return e.getKey();
			}
		}
		return null;
	}
	
	@Override
	public UiComponent moveFocus(NavKeyListener.Direction direction, UiComponent previous) {
		Integer idx = getItemIndex(previous);
		// Focus stays put when the previous component is not part of this grid.
		if(idx == null) {
			return previous;
		}
		if(vertical) {
			switch(direction) {
			// Vertical: up and down move a full row, clamped to the first or last item. Left and
			// right step by one, and right from the last item falls out of range below.
			case down:
				if(idx < gridModel.getTotalItems()) {
					idx += getGridColumns();
				}
				if(idx >= gridModel.getTotalItems()) {
					idx = gridModel.getTotalItems()-1;
				}
				break;
			case up:
				if(idx > 0) {
					idx -= getGridColumns();
				}
				if(idx < 0) {
					idx = 0;
				}
				break;
			case right:
				if(idx < gridModel.getTotalItems()) {
					idx++;
				}
				break;
			case left:
				if(idx > 0) {
					idx--;
				}
				break;
			}		
		} else {
			final int gridColumns = getGridColumns();
			final int gridRows = getGridRows();
			switch(direction) {
			case down:
				// Horizontal: the row within a page is (idx % page)/columns; up and down stay
				// inside the page.
				if((idx % (gridColumns * gridRows))/gridColumns < gridRows-1) {
					idx += gridColumns;
				}
				break;
			case up:
				if((idx % (gridColumns * gridRows))/gridColumns > 0) {
					idx -= gridColumns;
				}
				break;
			case right:
				if(idx % gridColumns == gridColumns-1) {
					// From the last column, move to the first column of the same row on the next
					// page. 3 columns, 2 rows, idx 5: (0+1)×6 + 1×3 = 9.
					idx = (idx / (gridColumns * gridRows) + 1) * (gridColumns * gridRows) +
							((idx % (gridColumns * gridRows))/gridColumns) * gridColumns
							;
				} else {
					idx++;
				}
				break;
			case left:
				if(idx % gridColumns == 0) {
					// From the first column, move to the last column of the same row on the
					// previous page; on page 0 this goes negative and is rejected below.
					idx = (idx / (gridColumns * gridRows) - 1) * (gridColumns * gridRows) +
							((idx % (gridColumns * gridRows))/gridColumns) * gridColumns + gridColumns - 1;
				} else {
					idx--;
				}
				break;
			}		
		}
		// Out-of-range targets keep the previous focus.
		if(idx >= gridModel.getTotalItems() || idx < 0) {
			return previous;
		}
		// Scrolls immediately so that the target's page is loaded before its cell is looked up.
		ensureItemVisible(idx, false);
		return gridItems.get(idx);
	}
	
	@Override
	public UiComponent focusGroup(UiComponent previously) {
		// Null unless previously is a cached cell, or a matching child of one; that cell is then
		// scrolled smoothly into view and keeps focus.
		if(previously == null && gridItems.isEmpty()) {
			return null;
		}
		final Integer idx = getItemIndex(previously);
		if(idx == null) {
			return null;
		}
		ensureItemVisible(idx, true);
		return previously;
	}

	public int getGridRows() {
		return nGridRows;
	}

	public void setGridRows(int nGridRows) {
		this.nGridRows = nGridRows;
	}

	public int getGridColumns() {
		return nGridColumns;
	}

	public void setGridColumns(int nGridColumns) {
		this.nGridColumns = nGridColumns;
	}
	
	/**
	 * Layout manager for panel holding all 3 page panels
	 */
	private class FlipLayout implements LayoutManager {
		
		/**
		 * Children are placed from flipPanels in layoutContainer, so nothing is recorded here.
		 */
		@Override
		public void addLayoutComponent(String name, Component comp) {
			
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return new Dimension(100, 100);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		/**
		 * Place pages in parts under components while scrolling
		 */
		@Override
		public void layoutContainer(Container parent) {
			// Sizes come from the panel's own dimensions, so layout waits until it has a size.
			if(parent.getWidth() <= 0 || parent.getHeight() <= 0) {
				return;
			}
			Dimension dimensions[] = new Dimension[flipCount];
			for(int i=0; i<dimensions.length; i++) {
				dimensions[i] = flipPanels.get(i).getPreferredSize();
			}
			if(vertical) {
				int top = 0;
				// The loop runs only for i = 0, so top starts at minus panel 0's height. The
				// previous page sits just before the visible area, and panel 1 sits at the origin.
				for(int i=0; i>=0; i--) {
					top -= dimensions[i].height;
				}
				// Height 600, offset 700 gives 100: three 600-high panels sit at -700, -100 and
				// 500.
				final int nRelOfs = offset % UiScrollGridPanel.this.getHeight(); 
				for(int i=0; i<flipCount; i++) {
					flipPanels.get(i).setBounds(new Rectangle(0, top - nRelOfs, UiScrollGridPanel.this.getWidth(), dimensions[i].height));
					top += dimensions[i].height;
				}
			} else {
				int left = 0;
				// Same placement along x for horizontal scrolling.
				for(int i=0; i>=0; i--) {
					left -= dimensions[i].width;
				}
				final int nRelOfs = offset % UiScrollGridPanel.this.getWidth();
				for(int i=0; i<flipCount; i++) {
					flipPanels.get(i).setBounds(new Rectangle(left - nRelOfs, 0, dimensions[i].width, UiScrollGridPanel.this.getHeight()));
					left += dimensions[i].width;
				}				
			}
		}
		
	}
	
	/**
	 * Layout panel for single page
	 * Layouts all components in this container one per cell 
	 */
	private class FlipCardLayout implements LayoutManager {
		
		public FlipCardLayout() {
			
		}

		@Override
		public void addLayoutComponent(String name, Component comp) {
			
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// Vertical height is the used rows times the cell height: 7 cells, 3 columns, height
			// 600, 2 rows give 3 × 300 = 900.
			if(vertical) {
				return new Dimension(UiScrollGridPanel.this.getWidth(), 
						(parent.getComponentCount() / UiScrollGridPanel.this.getGridColumns() 
								+ (parent.getComponentCount() % UiScrollGridPanel.this.getGridColumns() == 0 ? 0 : 1)) * (UiScrollGridPanel.this.getHeight() / UiScrollGridPanel.this.getGridRows()));
			} else {
				// Horizontal width is full once the cells exceed one row. Otherwise it is
				// proportional: 2 cells of 3 columns in width 600 give 400.
				return new Dimension(parent.getComponentCount() > UiScrollGridPanel.this.getGridColumns()
					? UiScrollGridPanel.this.getWidth()	
					: UiScrollGridPanel.this.getWidth() * parent.getComponentCount() / UiScrollGridPanel.this.getGridColumns(), UiScrollGridPanel.this.getHeight());
			}
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			// Zero lets the parent place page panels at any size.
			return new Dimension (0, 0);
		}

		/**
		 * One component per cell horizontally, in columns in vertical case
		 */
		@Override
		public void layoutContainer(Container parent) {
			// Both branches fill cells row by row. Each gap insets a cell on both sides, so
			// neighbours are twice the gap apart. Width 600, 3 columns, gapX 5: column 1 starts at
			// x 205 and is 190 wide.
			int r = 0;
			int c = 0;
			if(vertical) {
				for(int i = 0; i < parent.getComponentCount(); i++) {
					final Rectangle rect = new Rectangle(
						UiScrollGridPanel.this.getWidth() * c / UiScrollGridPanel.this.getGridColumns() + gapX, 
						UiScrollGridPanel.this.getHeight() * r / UiScrollGridPanel.this.getGridRows() + gapY, 
						UiScrollGridPanel.this.getWidth() / UiScrollGridPanel.this.getGridColumns() - gapX * 2, 
						UiScrollGridPanel.this.getHeight() / UiScrollGridPanel.this.getGridRows() - gapY * 2
					);
					parent.getComponent(i).setBounds(rect);
					c++;
					if(c == UiScrollGridPanel.this.getGridColumns()) {
						c = 0;
						r++;
					}
				}
			} else {
				for(int i = 0; i < parent.getComponentCount(); i++) {
					final Rectangle rect = new Rectangle(
						UiScrollGridPanel.this.getWidth() * c / UiScrollGridPanel.this.getGridColumns() + gapX, 
						UiScrollGridPanel.this.getHeight() * r / UiScrollGridPanel.this.getGridRows() + gapY, 
						UiScrollGridPanel.this.getWidth() / UiScrollGridPanel.this.getGridColumns() - gapX * 2, 
						UiScrollGridPanel.this.getHeight() / UiScrollGridPanel.this.getGridRows() - gapY * 2
					);
					parent.getComponent(i).setBounds(rect);
					c++;
					if(c == UiScrollGridPanel.this.getGridColumns()) {
						c = 0;
						r++;
					}
				}		
			}
		}
		
	}
	
}
