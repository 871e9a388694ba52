/*
 * A popup panel built from an XML scheme whose scroller follows keyboard focus: navigation moves
 * focus through the superclass and then scrolls to it, tab is passed to the superclass, enter and
 * escape only log, and typed characters and backspace are ignored.
 */
package net.garvetra.tso.ui.screens;

import javax.swing.JComponent;

import net.garvetra.tso.config.jaxb.ui.XmlPopupPanel;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.NavKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;

public class SearchResultPopup extends TsoPopupPanel implements EscapeKeyListener, KeyboardListener, TabKeyListener, NavKeyListener {
  
	private static final long serialVersionUID = 1L;
	UiVScroller scroller;

  public SearchResultPopup(XmlPopupPanel scheme) {
    super(scheme);
    System.out.println("SearchResultPopup");
    // The lookup by id happens once, at construction, and the cast requires that element to be a
    // UiVScroller.
    scroller =(UiVScroller) getById("search.scroller");
  }

  @Override
  public void onTabPressed(boolean shift) {
    System.out.println("tab");
    super.onTabPressed(shift);
  }
  
  @Override
  public void onBackspace() {

  }

  @Override
  public void onCharacterTyped(char ch) {

  }

  @Override
  public void onEnterPressed() {
    System.out.println("enter");
  }

  @Override
  public void onEscapePressed() {
    System.out.println("esc");
  }

	@Override
	public void onNavigate(Direction direction) {
		super.onNavigate(direction);
		// This runs after the superclass call, so currentFocus is already the newly focused
		// component, and its y position within its parent becomes the scroll target.
		scroller.scrollTo(((JComponent)currentFocus).getY());
	}

}
