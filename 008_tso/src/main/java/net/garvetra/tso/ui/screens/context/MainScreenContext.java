/*
 * Keeps the main screen's scroll position; the no-argument form starts at 0.
 */
package net.garvetra.tso.ui.screens.context;

public class MainScreenContext implements ScreenContext {
	private int scrollPosition;

	public MainScreenContext() {
		this(0);
	}

	public MainScreenContext(int scrollPosition) {
		super();
		this.scrollPosition = scrollPosition;
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

}
