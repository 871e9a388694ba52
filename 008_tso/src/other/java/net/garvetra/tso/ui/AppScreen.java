/*
 * Contract for a screen typed by its context: it is shown with a context, reports its type and
 * current context, and is left.
 */
package net.garvetra.tso.ui;

import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ScreenContext;

public interface AppScreen<CTX extends ScreenContext> {
	
	public void showScreen(CTX screenContext);
	
	public CTX getCurrentContext();
	
	public TsoScreen getScreenType();
	
	public void leaveScreen();
}
