/*
 * Shows the model's items in a scrolling strip of cards while keeping only three card panels
 * alive: the card before the current scroll position, the current card and the card after it. Each
 * card holds rows times columns cells, built from the first scheme element. Scrolling through
 * shift does one of three things: it only moves the cards, it rotates one card from one end to the
 * other and rebuilds just that card, or it rebuilds all three cards when the jump spans more than
 * one card. FlipLayout stacks the cards along the scroll axis, shifted by the position within the
 * current card, and FlipCardLayout places the cells inside each card. Page-flip and items-scrolled
 * events go to the FlipGridModel, and its change events rebuild or refresh the cells.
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

/**
 * This is a panel with a large scrollable fragment in the middle
 * <br/>
 * Both horizontal and vertical scrolling are supported,
 *   and the scrolling snaps to whole lines of items
 * <br/>
 * It uses a trick with three inner panels placed one after another to visually simulate
 *   one panel with a long middle portion, but only actually three scrollable panes are used
 * <br/>
 * UiScrollGridPanel.flipCount defines the number of such panels, which right now is 3
 * */

public class UiScrollGridPanel extends BaseScrollablePanel implements ModelDataListener, FocusOwner {

    /**
     * Template for every cell, taken from the first scheme element in layoutComponents and passed
     * to createComponent for each built cell.
     */
    private XmlElement cellScheme;

    private int gapX, gapY; // Gaps between individual grid components.
    private int nGridRows, nGridColumns;
    /**
     * Number of card panels kept alive; the middle one (flipCount/2) holds the card at the current
     * offset.
     */
    private final int flipCount = 3;

    /**
     * Kept in card order, so index i shows card (current card - 1 + i); shift rotates this list
     * instead of rebuilding, which keeps that order lined up with the cards.
     */
    private List<InnerGridPanel> flipPanels = new LinkedList<>();
    private FlipGridModel gridModel;
    private boolean vertical;
    /**
     * Maps an item index to its cell for the cells built so far; recalcPanels clears it,
     * recalcPanel adds to it, and focus navigation finds indices here.
     */
    private Map<Integer, UiComponent> gridItems = new HashMap<>();

    public UiScrollGridPanel(XmlGridPanel scheme) {
        super(scheme, scheme.isVertical() ? Orientation.vertical : Orientation.horizontal);
        vertical = scheme.isVertical();
        gapX = scheme.getGapx();
        gapY = scheme.getGapy();
        nGridRows = scheme.getGridRows();
        if (nGridRows <= 0) throw new UiSchemeErrorException("Grid rows must be > 0 in panel "+scheme.getId());
        nGridColumns = scheme.getGridColumns();
        if (nGridColumns <= 0) throw new UiSchemeErrorException("Grid columns must be > 0 in panel "+scheme.getId());
        setLayout(new FlipLayout());
        for (int i = 0; i < flipCount; ++i) {
            InnerGridPanel p = new InnerGridPanel();
            flipPanels.add(p);
            p.setOpaque(false);
            p.setLayout(new FlipCardLayout());
            // In UI debug mode each card gets a one-pixel border in its own pure colour by
            // position, which shows where the cards meet.
            if (Main.isUiDebug())
                p.setBorder(new MatteBorder(1,1,1,1,  new Color(
                    i == 0 ? 0xFF : 0,
                    i == 1 ? 0xFF : 0,
                    i == 2 ? 0xFF : 0
                )));
            add(p);
        }
        // The inherited model must be a FlipGridModel, which supplies the item count, prefetching,
        // per-item cell setup and the paging events used throughout.
        if (!(model instanceof FlipGridModel)) throw new UiSchemeErrorException("Incorrect model for "+scheme.getId()+". Expected FlipGridModel");
        gridModel = (FlipGridModel)model;
        gridModel.addModelDataListener(this);

    }



    /**
     * Refreshes the state of the components already shown in the panels
     * **/
    protected void updatePanels() {
        // Same card numbering as recalcPanels; this only pushes fresh model state into cells that
        // already exist and never adds or removes any.
        int nPanel = offset / getContainerLength();
        int idxMid = flipCount/2;
        for (int i=0; i < flipCount; ++i) {
            JPanel panel = flipPanels.get(i);
            for (int nItem = 0; nItem < nGridRows*nGridColumns; ++nItem) {
                int idxItem = (nPanel-idxMid+i)*(nGridRows*nGridColumns) + nItem;
                // Items past the model's end have no cell, so the rest of this card is skipped.
                if (idxItem >= gridModel.getTotalItems()) break;
                // Negative indices belong to the empty card before card 0, and the count check
                // skips positions a card has no cell for.
                if (idxItem >= 0 && nItem < panel.getComponentCount()) {
                    Component c = panel.getComponent(nItem);
                    gridModel.updateComponentState(idxItem, (UiComponent)c);
                }
            }
            panel.revalidate();
        }
    }

    @Override
    protected void shift(int newOfs) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return; // Dont do anything at all when totally unrealized
        }
        // Integer division gives the card that contains the offset.
        int oldCard = Math.max(0, offset / getContainerLength());
        int newCard = Math.max(0, newOfs / getContainerLength());
        // Both events get the still-unchanged offset as the old value.
        updateModelPaging(offset, newOfs, false);
        updateModelScrollPos(offset, newOfs, false);
        // A jump of more than one card leaves no card to reuse, so all three are rebuilt at the
        // new offset.
        if (Math.abs(oldCard - newCard) > 1) {
            offset = newOfs;
            recalcPanels(getContainerLength());
        } else if (oldCard != newCard) {
            // Here the cards are exactly one apart. Rotating by oldCard - newCard moves the panel
            // left behind to the far end: going from card 2 to 3 turns cards 1,2,3 into 2,3,1, and
            // the last panel is rebuilt as card 4.
            Collections.rotate(flipPanels, oldCard - newCard);
            if (newCard > oldCard) {
                for (int i = 0; i < newCard - oldCard; ++i) {
                    // Panels rotated to the end get the cards following the new one
                    recalcPanel(flipPanels.get(flipCount - 1 - i), (newCard) + (newCard - oldCard) - i);
                }
            } else {
                // Going back, the panel rotated to the front is rebuilt as the card before the new
                // one; from card 3 to 2 it becomes card 1.
                for (int i = 0; i < oldCard - newCard; ++i) {
                    recalcPanel(
                        flipPanels.get(i),
                        (newCard) - (oldCard - newCard) + i);
                }
            }
            offset = newOfs;
        } else {
            this.offset = newOfs;
        }
        // FlipLayout places the cards again from the new offset.
        doLayout();
        repaint();
    }

    /**
     * Lines along the scroll axis in one card: rows when vertical, columns when horizontal.
     */
    private int getOrientLines() {
        return vertical ? nGridRows : nGridColumns;
    }

    /**
     * Items in each such line.
     */
    private int getNonOrientLines() {
        return vertical ? nGridColumns : nGridRows;
    }

    private void updateModelPaging(int offset, int newOfs, boolean force) {

        int nTotalColumnsOrRows = getTotalColumnsOrRows();
        // Cards needed for all lines, rounded up; 10 lines with 4 per card give 3 cards.
        int nTotalCards = nTotalColumnsOrRows / getOrientLines() +
            ((nTotalColumnsOrRows % getOrientLines() == 0) ? 0 : 1);

        // Unlike the truncating index in shift, this rounds to the nearest card. At or within one
        // pixel of the maximum offset the last card is reported, so a short final card still
        // counts as reached. With a 600-pixel card, offset 310 gives card 1.
        int flipOldCard = offset >= getMaxOffset()-1 ? nTotalCards-1 : (int)Math.round(offset / (double)getContainerLength());
        int flipNewCard = newOfs >= getMaxOffset()-1 ? nTotalCards-1 : (int)Math.round(newOfs / (double)getContainerLength());

        // force is used after a rebuild so listeners get the current page even when it did not
        // change.
        if (force || flipOldCard != flipNewCard)
            gridModel.firePageFlip(this,
                flipOldCard,
                flipNewCard, nTotalCards);
    }

    private void updateModelScrollPos(int oldOfs, int newOfs, boolean force) {

        // Number of items scrolled past, rounded to whole lines
        int nOldLine = (int) Math.max(0, (Math.round(oldOfs / ((double) getContainerLength() / (double)getOrientLines())) * getNonOrientLines()));
        // A line is containerLength/orientLines pixels long. With a 600-pixel vertical card of 3
        // rows and 4 columns, offset 450 rounds to 2 lines, that is 8 items. The page size sent is
        // the number of cells per card.
        int nNewLine = (int) Math.max(0, (Math.round(newOfs / ((double) getContainerLength() / (double)getOrientLines())) * getNonOrientLines()));

        if (force || nOldLine != nNewLine) {
            gridModel.fireItemsScrolled(this, nOldLine, nNewLine,
                nGridColumns*nGridRows);
        }

    }

    @Override
    protected void lengthChanged(int newContainerLength) {
        // A new card length changes the pixel size of every card, so all cells are rebuilt.
        recalcPanels(newContainerLength);
    }

    public void recalcPanels(int newSize) {
        if (newSize <= 0) return; // Wait until real size is available
        gridItems.clear();
        // Card at the offset, measured with the new length.
        int nPanel = offset / newSize;
        int idxMid = flipCount/2;
        for (int i=0; i < flipCount; ++i) {
            JPanel panel = flipPanels.get(i);
            panel.removeAll();
            // The card before card 0 has a negative range: its first item clamps to 0 and its last
            // to -1, so nothing is prefetched and no cell is built, and that panel stays empty.
            int nFirstItem = Math.max(0, (nPanel-idxMid+i)*(nGridRows*nGridColumns));
            int nLastItem = Math.max((nPanel-idxMid+i+1)*(nGridRows*nGridColumns), nFirstItem)-1;
            // The card's whole index range is prefetched before its cells are prepared one by one;
            // the range may run past the item count.
            if (nFirstItem >= 0 && nLastItem >= nFirstItem)
                gridModel.preFetchPage(nFirstItem, nLastItem);
            for (int nItem = 0; nItem < nGridRows*nGridColumns; ++nItem) {

                int idxItem = (nPanel-idxMid+i)*(nGridRows*nGridColumns) + nItem;
                if (idxItem >= gridModel.getTotalItems())
                    break;
                if (idxItem >= 0) {
                    // Each cell is a fresh component from the template, prepared for its item by
                    // the model.
                    JComponent c = createComponent(cellScheme);
                    gridModel.prepareComponent(idxItem, (UiComponent)c);
                    gridItems.put(idxItem, (UiComponent) c);
                    panel.add(c);
                }

            }
            panel.revalidate();
        }
        // Forced so listeners learn the page and scroll position after each rebuild.
        updateModelPaging(offset, offset, true);
        updateModelScrollPos(offset, offset, true);
    }

    /**
     * Rebuilds one panel as card nPanel, the same way recalcPanels fills each panel; shift uses it
     * for the panel rotated to an end.
     */
    private void recalcPanel(JPanel panel, int nPanel) {
        panel.removeAll();
        int nFirstItem = Math.max(0, (nPanel)*(nGridColumns*nGridRows));
        int nLastItem = Math.max((nPanel+1)*(nGridColumns*nGridRows), nFirstItem)-1;
        if (nFirstItem >= 0 && nLastItem >= nFirstItem)
            gridModel.preFetchPage(nFirstItem, nLastItem);
        for (int i=0; i < nGridRows*nGridColumns; ++i) {
            int idxItem = (nPanel)*(nGridColumns*nGridRows) + i;
            if (idxItem >= gridModel.getTotalItems())
                break;
            if (idxItem >= 0) {
                JComponent c = createComponent(cellScheme);
                gridModel.prepareComponent(idxItem, (UiComponent)c);
                gridItems.put(idxItem, (UiComponent) c);
                panel.add(c);
            }
        }
        panel.revalidate();
    }

    @Override
    protected int getContentLength() {
        // Total pixel length of all lines; 600-pixel cards with 4 columns and 10 item columns give
        // 1500.
        return getContainerLength() *  getTotalColumnsOrRows() / getOrientLines();
    }

    @Override
    protected void layoutComponents() throws UiSchemeErrorException {
        removeAll();
        if (scheme.getElements() == null || scheme.getElements().isEmpty()) {
            throw new UiSchemeErrorException("No internal elements for panel " + scheme.getId());
        }
        // Only the first scheme element is used, as the template for every cell.
        cellScheme = (XmlElement) scheme.getElements().get(0);

    }

    private int getTotalColumnsOrRows() {
        int nItems = gridModel.getTotalItems();
        if (vertical) {
            // Vertical: rows needed, rounded up; 14 items in 4 columns take 4 rows.
            return nItems / nGridColumns + ((nItems % nGridColumns == 0) ? 0 : 1);
        } else {
            // Horizontal cards fill row by row, so a partial last card is as wide as its first
            // row. With 3 rows of 4 columns, 17 items leave 5 on the last card, capped to 4
            // columns for a total of 8; 14 items leave 2, for a total of 6.
            int nFullScreens = nItems / (nGridRows*nGridColumns);
            int remn = 0;
            if (nItems - nFullScreens*nGridRows*nGridColumns > nGridColumns) {
                remn = nGridColumns;
            } else {
                remn = nItems - nFullScreens*nGridRows*nGridColumns;
            }
            return nFullScreens*nGridColumns + remn;
        }

    }


    @Override
    protected int snapOffset(int newOfs) {
        // Rounds to the nearest whole line and clamps to 0..getMaxOffset(). The line length is
        // integer-divided first: with a 600-pixel card and 4 columns it is 150, so 230 snaps to
        // 300.
        return Math.max(0, Math.min(getMaxOffset(),
            (int)Math.round(newOfs / (double)(getContainerLength() / getOrientLines())) * (getContainerLength() / getOrientLines())
        ));
    }	
	
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
        // Bit 1 resets to the start and rebuilds. Bit 2 refreshes the existing cells. Any other
        // nonzero change keeps the offset but stops scrolling first.
        if ((e.getWhatChanged() & 1) != 0) {
            // The offset is reset before the rebuild so recalcPanels lays out card 0.
            offset = 0;
            recalcPanels(getContainerLength());
            updateModelPaging(offset, offset, true);
            updateModelScrollPos(offset, offset, true);
        } else
        if ((e.getWhatChanged() & 2) != 0) {
            updatePanels();
        }  else
        if (e.getWhatChanged() != 0) {
            // Scrolling is stopped before the rebuild, which then uses the current offset.
            stopScrolling();
            recalcPanels(getContainerLength());
        }

        repaint();
	}

    public void ensureItemVisible(int currentItem, boolean smooth) {
        // The line index is the item's column (horizontal) or row within its card (vertical) plus
        // the lines of all earlier cards. With 4 columns and 12 cells per card, item 14 gives 2 + 1*4 = 6 lines.
        int o = ((vertical ? currentItem % (nGridColumns*nGridRows) / nGridColumns : currentItem % getOrientLines()) +
            currentItem / (nGridColumns*nGridRows)*getOrientLines()) * (getContainerLength() / getOrientLines());
        // The item counts as visible when its line starts between the offset and the start of the
        // last whole line in view; with 150-pixel lines and a 600-pixel card at offset 0, starts
        // from 0 to 450 count. Otherwise the view moves so that this line starts at the leading
        // edge, snapped and clamped, either animated or at once.
        if (o < offset || o > offset + getContainerLength()-getContainerLength() / getOrientLines()) {
            if (smooth) scrollTo(snapOffset(o));
            else shift(snapOffset(o));
        }
    }

    /**
     * Finds a cell by identity among the built cells; returns null when the component is not a
     * cell of this grid.
     */
    private Integer getItemIndex(UiComponent c) {
        for (Map.Entry<Integer, UiComponent> e: gridItems.entrySet()) {
            if (e.getValue() == c) return e.getKey();
        }
        return null;
    }

    @Override
    public UiComponent moveFocus(NavKeyListener.Direction direction, UiComponent previous) {
        // A component that is not a built cell keeps focus.
        Integer idx = getItemIndex(previous);
        if (idx == null) return previous;
        // Only horizontal grids change the index; in a vertical grid the current item is just kept
        // visible.
        if (!vertical)
            switch (direction) {
                case down:
                    // Need to go down if possible
                    if (idx % (nGridColumns*nGridRows)/nGridColumns < nGridRows-1) {
                        // Up and down stay inside the card: at its bottom or top row the index
                        // does not change.
                        idx += nGridColumns;
                    }
                    break;
                case up:
                    // Need to go up if possible
                    if (idx % (nGridColumns*nGridRows)/nGridColumns > 0) {
                        idx -= nGridColumns;
                    }
                    break;
                case right:
                    // From the last column, right goes to the first column of the same row on the
                    // next card; with 4 columns and 3 rows, item 7 goes to 16.
                    if (idx % nGridColumns == nGridColumns-1) {
                        idx =
                            (idx/(nGridColumns*nGridRows)+1)*(nGridColumns*nGridRows) +
                            (idx % (nGridColumns*nGridRows))/nGridColumns*nGridColumns;
                    } else idx++;
                    break;
                case left:
                    // With 4 columns and 3 rows, item 16 goes back to 7; from the first card the
                    // result is negative and is rejected below.
                    if (idx % nGridColumns == 0) {
                        // Wrap to the last column of the same row on the previous screen
                        idx =
                            (idx/(nGridColumns*nGridRows)-1)*(nGridColumns*nGridRows) +
                                (idx % (nGridColumns*nGridRows))/nGridColumns*nGridColumns + nGridColumns-1;
                    } else idx--;
                    break;
            }

        // A target outside the model's items leaves focus where it was; otherwise the view moves
        // at once, without animation, before the cell is taken from gridItems.
        if (idx < gridModel.getTotalItems() && idx >= 0) {
            ensureItemVisible(idx, false);
            return gridItems.get(idx);
        }
        return previous;
    }

    @Override
    public UiComponent focusGroup(UiComponent previously) {
        // Returns the previously focused cell, scrolled smoothly into view, only if it is a built
        // cell of this grid; otherwise null.
        if ((previously == null && gridItems.isEmpty()))
            return null;
        Integer idx = getItemIndex(previously);
        if (idx == null) return null;
        ensureItemVisible(idx, true);
        return previously;
    }

    /**
     * Card container that implements UiComponent with no id, no scheme and empty callbacks, so it
     * can sit among UI components.
     */
    public static class InnerGridPanel extends JPanel implements UiComponent {

        @Override
        public String getId() {
            return null;
        }

        @Override
        public void componentAdded(UiCompositePanel container) {

        }

        @Override
        public void componentRemoved(UiCompositePanel container) {

        }

        @Override
        public XmlElement getScheme() {
            return null;
        }

        @Override
        public void onFocus(boolean focused) {

        }
    }

    /**
     * Places the three cards along this panel's scroll axis.
     */
    private class FlipLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(100, 100); // Have some arbitrary size here
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            if (parent.getWidth() <= 0 || parent.getHeight() <= 0)
                return; // Never lay out anything if we are not within realized sizes
            // The flipCount panels are placed one after another, starting one panel
            //    before the current position, and shifted by the offset within the current panel

            Dimension[] dimensions = new Dimension[flipCount];
            for (int i=0; i < dimensions.length; ++i) {
                dimensions[i] = flipPanels.get(i).getPreferredSize();
            }

            if (vertical) {
                int top = 0;
                // This loop runs once: the first card starts its own preferred size before the
                // origin. When it is the empty card before card 0, that size is 0 and the current
                // card starts at the origin.
                for (int i = 0; i >= 0; --i) {
                    top -= dimensions[i].height;
                }
                // Position within the current card. With a 600-pixel height and offset 750 this is
                // 150, so a full first card sits at -750, the current card at -150 and the next at
                // 450.
                int nRelOfs = offset % getHeight();
                for (int i = 0; i < flipCount; ++i) {
                    flipPanels.get(i).setBounds(new Rectangle(0, top - nRelOfs, getWidth(), dimensions[i].height));
                    top += dimensions[i].height;
                }
            } else {
                int left = 0;
                for (int i = 0; i >= 0; --i) {
                    left -= dimensions[i].width;
                }
                // Same placement horizontally, using the width.
                int nRelOfs = offset % getWidth();
                for (int i = 0; i < flipCount; ++i) {
                    flipPanels.get(i).setBounds(new Rectangle(left - nRelOfs, 0, dimensions[i].width, getHeight()));
                    left += dimensions[i].width;
                }
            }


        }
    }


    /**
     * Sizes and places the cells of one card. Sizes come from this scroll panel's own width and
     * height, not the card's, so each card is one viewport long.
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
            // A vertical card is as tall as its filled rows: 5 cells in 4 columns take 2 row
            // heights. A horizontal card is full width once it has more cells than columns and
            // proportionally narrower otherwise, matching getTotalColumnsOrRows.
            if (vertical) {
                return new Dimension(getWidth(),
                    (parent.getComponentCount()/nGridColumns
                        + (parent.getComponentCount() % nGridColumns == 0 ? 0 : 1)) * (getHeight()/nGridRows));
            } else
                return new Dimension(
                    parent.getComponentCount() > nGridColumns ? getWidth() :
                    (getWidth()*parent.getComponentCount()/nGridColumns),
                    getHeight());
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(0, 0);
        }

        @Override
        public void layoutContainer(Container parent) {

            // Place components in a grid, row by row
            int r = 0, c = 0;
            // Each cell is inset by the gap on both sides; with width 800, 4 columns and gapX 5,
            // column 2 starts at 405 and is 190 wide.
            if (vertical) {
                for (int i = 0; i < parent.getComponentCount(); ++i) {
                    Rectangle rect = new Rectangle(
                        (getWidth() * c) / nGridColumns + gapX,
                        (getHeight() * r) / nGridRows + gapY,
                        getWidth() / nGridColumns - gapX * 2,
                        getHeight() / nGridRows - gapY * 2
                    );
                    Component comp = parent.getComponent(i);
                    comp.setBounds(rect);
                    c++;
                    if (c == nGridColumns) {
                        c = 0;
                        ++r;
                    }
                }
            } else {
                for (int i = 0; i < parent.getComponentCount(); ++i) {
                    Rectangle rect = new Rectangle(
                        (getWidth() * c) / nGridColumns + gapX,
                        (getHeight() * r) / nGridRows + gapY,
                        getWidth() / nGridColumns - gapX * 2,
                        getHeight() / nGridRows - gapY * 2
                    );
                    Component comp = parent.getComponent(i);
                    comp.setBounds(rect);
                    c++;
                    if (c == nGridColumns) {
                        c = 0;
                        ++r;
                    }
                }
            }


        }
    }

}
