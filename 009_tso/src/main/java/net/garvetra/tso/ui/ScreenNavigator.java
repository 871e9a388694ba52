/*
 * Navigation contract for the screen host. It covers moving to a TsoScreen with a context, going
 * back (optionally to a given screen) or home, clearing history, showing or hiding named popups,
 * and updating the footer.
 */
package net.garvetra.tso.ui;

import java.awt.Component;
import java.awt.Rectangle;

import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ScreenContext;

public interface ScreenNavigator {

	<CTX extends ScreenContext> void navigateTo(TsoScreen screen, CTX context);

	void navigateBack();

	void navigateHome();

	void showPopup(String name);

	void hidePopup(String name);

	public void showPopup(String name, Rectangle bounds, Component parent);

	public UiCompositePanel getPopup(String name);

	void clearHistory();

	TsoScreen getCurrentScreenType();

	void navigateBack(TsoScreen screen);

	void updateFooter();
}
