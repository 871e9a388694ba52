/*
 * Contract for a screen that is shown with a typed context, reports its type and can be left.
 */
package net.garvetra.tso.ui;

import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ScreenContext;

public interface AppScreen<CTX extends ScreenContext> {
	void showScreen(CTX ctx);
	CTX getCurrentContext();
	TsoScreen getScreenType();
	void leaveScreen();
	void doAfterShowing();
}
