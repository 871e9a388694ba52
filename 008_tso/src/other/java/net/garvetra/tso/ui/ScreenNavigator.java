/*
 * Navigation contract for screens and named popups. It covers moving to a screen type with a typed
 * context, going back one step or to a given screen, and going home. It also covers clearing
 * history, reading the current screen type, and showing, hiding or fetching popups by name,
 * optionally at given bounds within a parent component.
 */
package net.garvetra.tso.ui;

import java.awt.Component;
import java.awt.Rectangle;

import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ScreenContext;

public interface ScreenNavigator {
	<CTX extends ScreenContext> void navigateTo(TsoScreen screen, CTX ctx);

	void navigateBack();

	void navigateHome();

	void showPopup(String name);

	void hidePopup(String name);

	void showPopup(String name, Rectangle bounds, Component parent);

	UiCompositePanel getPopup(String name);

	void clearHistory();

	TsoScreen getCurrentScreenType();

	void navigateBack(TsoScreen screen);
}
