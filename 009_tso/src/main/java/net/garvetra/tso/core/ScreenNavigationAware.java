/*
 * Lets a component be told which screen the UI has moved to.
 */
package net.garvetra.tso.core;

import net.garvetra.tso.ui.screens.TsoScreen;

public interface ScreenNavigationAware {
	public void navigatedTo(TsoScreen targetScreen);
}
