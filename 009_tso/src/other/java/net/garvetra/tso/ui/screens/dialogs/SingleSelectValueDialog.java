/*
 * A modal single-choice popup built from the popup.selection.list panel. Two buttons page the item
 * grid, and the close button or Escape ends the modal with null, meaning nothing was chosen.
 * ListItem holds an item's display text and value, or a one-letter heading, and sorts by text
 * ignoring case.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.util.List;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.events.EscapeKeyListener;

public class SingleSelectValueDialog<T> extends UiPopupBox<T> implements EscapeKeyListener {
	private static final long serialVersionUID = 1L;
	private static final String DLG_SELECTION_LIST_PAGING_DIGITS = "dlg.selection.list.paging.digits";
	private static final String DLG_SELECTION_LIST_PAGING_NATURAL = "dlg.selection.list.paging.natural";
	private static final String DLG_SELECTION_LIST_PAGING_EN = "dlg.selection.list.paging.en";
	private static final String PAGING_DIGITS = "paging.digits";
	private static final String PAGING_NATURAL = "paging.natural";
	private static final String PAGING_ENGLISH = "paging.english";
	private static final String LABEL_NAME = "label.name";
	private static final String BTN_CLOSE = "btn.close";
	private static final String SCROLL_RIGHT = "scroll.right";
	private static final String GRID_ITEMS = "grid.items";
	private static final String SCROLL_LEFT = "scroll.left";


	public SingleSelectValueDialog(String title, List<T> variants) {
		super(UiResources.getPanel("popup.selection.list"), 0);

		((UiButton) panel.getById(SCROLL_LEFT)).addActionListener(e -> ((UiScrollGridPanel) panel.getPanel(GRID_ITEMS)).scrollLess());
		((UiButton) panel.getById(SCROLL_RIGHT)).addActionListener(e -> ((UiScrollGridPanel) panel.getPanel(GRID_ITEMS)).scrollMore());
		((UiButton) panel.getById(BTN_CLOSE)).addActionListener(e -> endModal(null));
	}

	@Override
	public void onEscapePressed() {
		endModal(null);
	}

	private interface ItemClickListener {
		void itemClicked(Object item);
	}

	public static class ListItem implements Comparable<ListItem>{
		public boolean letterTitle = false;
		public String text;
		public Object value;

		public ListItem(String text, Object value) {
			this.text = text;
			this.value = value;
		}

		/**
		 * Heading items keep a null value, so code handling a chosen item must tell them apart by
		 * letterTitle; for 'a' the text is "a".
		 */
		public ListItem(char ch) {
			this.letterTitle = true;
			this.text = ""+ch;
		}

		@Override
		public int compareTo(ListItem o) {
			// Case-insensitive, so "apple" and "Apple" compare as equal (0); a null text on either
			// side throws.
			return text.compareToIgnoreCase(o.text);
		}
	}

}
