/*
 * Shows a DynamicItemsModel as a vertical list, building one child per item from the scheme's
 * first element and stacking them in equal-height rows separated by gapY. Model data changes reset
 * the scroll offset and rebuild every row, and state changes push each item's state into the
 * existing rows. layoutComponents must store the item template before any data change triggers
 * refreshComponents. shift moves the offset, lays the rows out again and tells ItemScrollListeners
 * when the top row index changes. Up/down focus moves step through the rows and scroll so the
 * focused row stays visible.
 */
package net.garvetra.tso.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.XmlElement;
import net.garvetra.tso.config.jaxb.ui.XmlScrollPanel;
import net.garvetra.tso.ui.events.FocusOwner;
import net.garvetra.tso.ui.events.ItemScrollEvent;
import net.garvetra.tso.ui.events.ItemScrollListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.NavKeyListener;
import net.garvetra.tso.ui.model.DynamicItemsModel;

public class UiVScrollPanel extends BaseScrollablePanel implements ModelDataListener, FocusOwner {
    private static final long serialVersionUID = 1L;
    /**
     * Pixels between rows; each row takes rowHeight + gapY of scroll length.
     */
    private int gapY = 1;

    private XmlElement itemScheme;

    /**
     * Height given to every row, set on each rebuild to the tallest preferred height with a floor
     * of 10, and zero before the first rebuild.
     */
    private int rowHeight;

    private Set<ItemScrollListener> scrollListeners = new HashSet<>();

    public UiVScrollPanel(XmlScrollPanel scheme) {
	super(scheme, Orientation.vertical);
	setLayout(new ColumnLayout());
	// Item counts and per-item preparation come only from DynamicItemsModel, so any other model is
	// rejected here.
	if (!(model instanceof DynamicItemsModel)) {
	    throw new UiSchemeErrorException("Incorrect model for " + scheme.getId() + ". Expected DynamicItemsModel");
	}
	model.addModelDataListener(this);
    }

    @Override
    protected void shift(int newOfs) {

	if (getWidth() <= 0 || getHeight() <= 0) {
	    return;
	}
	if (newOfs == offset) {
	    return;
	}

	// Row index is offset divided by the row pitch: with 30px rows and a 1px gap, offset 62 is row
	// 2. The event also carries the visible row count, ceil(height / rowHeight).
	if (rowHeight > 0) {
	    int oldItem = offset / (rowHeight + gapY);
	    int newItem = newOfs / (rowHeight + gapY);
	    if (oldItem != newItem) {
		ItemScrollEvent e = new ItemScrollEvent(this, oldItem, newItem,
			(int) Math.ceil((double) getHeight() / rowHeight));
		for (ItemScrollListener l : scrollListeners) {
		    l.itemScrolled(e);
		}
	    }
	}

	offset = newOfs;
	doLayout();
	repaint();
    }

    @Override
    protected int getContentLength() {

	// The last row has no trailing gap: 3 rows of 30px give 3*31-1 = 92, and an empty model gives
	// -gapY.
	return ((DynamicItemsModel) model).getTotalItems() * (rowHeight + gapY) - gapY;
    }

    @Override
    protected int getContainerLength() {
	return getHeight();
    }

    @Override
    protected int snapOffset(int newOfs) {
	// Round to the nearest row boundary, then clamp to [0, max]. With 30px rows and a 1px gap, 44
	// rounds to 31.
	return Math.max(0, Math.min(getMaxOffset(),
		(int) Math.round((double) newOfs / (rowHeight + gapY)) * (rowHeight + gapY)));
    }

    @Override
    public void layoutComponents() throws UiSchemeErrorException {
	// No rows are created here; they are built by refreshComponents once the model reports data.
	removeUiComponents();
	if (scheme.getElements() == null || scheme.getElements().isEmpty()) {
	    throw new UiSchemeErrorException("No internal elements for panel " + scheme.getId());
	}

	// the first element is the template for every item row
	itemScheme = (XmlElement) scheme.getElements().get(0);

    }

    @Override
    protected void lengthChanged(int newContainerLength) {
    }

    public int getTopItemNumber() {
	if (rowHeight == 0) {
	    return 0;
	}
	// Rounds rather than truncates: offset 16 with 30px rows and a 1px gap counts as row 1.
	return (int) Math.round((double) offset / (rowHeight + gapY));
    }

    public void scrollToItem(int n) {
	// snapOffset clamps the result, so an index past the end, as used for SCROLL_LAST, lands on
	// the maximum offset.
	shift(snapOffset(n * (rowHeight + gapY)));
    }

    @Override
    public UiComponent moveFocus(NavKeyListener.Direction direction, UiComponent previous) {
	int idx = -1;
	for (int i = 0; i < getComponentCount(); i++) {
	    if (getComponent(i) == previous) {
		idx = i;
		break;
	    }
	}

	// previous must be a direct child row; otherwise null is returned.
	if (idx == -1) {
	    return null;
	}

	switch (direction) {
	case up:
	    idx = Math.max(0, idx - 1);
	    break;
	case down:
	    idx = Math.min(idx + 1, getComponentCount() - 1);
	    break;
	default:
	    break;
	}

	Component c = getComponent(idx);

	// keep the focused item inside the visible area
	if (idx < getTopItemNumber()) {
	    shift(snapOffset(idx * (rowHeight + gapY)));
	} else if (idx >= (getTopItemNumber() + (getHeight() + gapY) / (rowHeight + gapY))) {
	    shift(snapOffset((idx + 1 - (getHeight() + gapY) / (rowHeight + gapY)) * (rowHeight + gapY)));
	}

	return (UiComponent) c;
    }

    @Override
    public UiComponent focusGroup(UiComponent previously) {
	if (getComponentCount() == 0) {
	    return null;
	}

	return (UiComponent) getComponent(0);
    }

    protected void refreshComponents() {
	removeAll();
	removeUiComponents();
	int nItems = ((DynamicItemsModel) model).getTotalItems();
	// Rebuilds all rows and starts rowHeight at 10; each row grows it to the tallest preferred
	// height seen.
	rowHeight = 10;

	for (int i = 0; i < nItems; i++) {
	    JComponent c = createComponent(itemScheme);
	    // Composite rows receive their item index as an attribute before the model prepares them.
	    if (c instanceof UiCompositePanel) {

		((UiCompositePanel) c).setAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position",
			Integer.valueOf(i));
	    }
	    addUiComponent(c, itemScheme);
	    ((DynamicItemsModel) model).prepareComponent(i, (UiComponent) c);
	    rowHeight = Math.max(rowHeight, c.getPreferredSize().height);
	}
	doLayout();
	repaint();
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
	if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0) {
	    // New data makes the old position meaningless, so the offset resets before the rows are
	    // rebuilt.
	    offset = 0;
	    refreshComponents();
	} else if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_STATE) != 0) {
	    for (int i = 0; i < getComponentCount(); i++) {
		((DynamicItemsModel) model).updateComponentState(i, (UiComponent) getComponent(i));
	    }
	    repaint();
	}

	// Checked apart from the branches above, so it can accompany either kind of change.
	if ((e.getWhatChanged() & ModelChangedEvent.SCROLL_LAST) != 0) {
	    scrollToItem(((DynamicItemsModel) model).getTotalItems());
	}
    }

    public void addItemScrollListener(ItemScrollListener scrollListener) {
	scrollListeners.add(scrollListener);
    }

    private class ColumnLayout implements LayoutManager {
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
	    // Preferred and minimum sizes are fixed at 100x100 whatever the rows need.
	    return new Dimension(100, 100);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
	    return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
	    if (parent.getWidth() <= 0 || parent.getHeight() <= 0) {
		return;
	    }
	    Insets insets = parent.getInsets();
	    if (insets == null) {
		insets = new Insets(0, 0, 0, 0);
	    }
	    // Rows begin the scroll offset above the top edge, so scrolling moves every child. Each
	    // row gets the full inner width and the shared rowHeight.
	    int y = -offset;
	    for (int i = 0; i < parent.getComponentCount(); i++) {
		Component c = parent.getComponent(i);
		Rectangle r = new Rectangle(insets.left, y + insets.top,
			parent.getWidth() - insets.right - insets.left, rowHeight);
		c.setBounds(r);
		y += rowHeight + gapY;
	    }
	}
    }
}
