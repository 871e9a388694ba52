/*
 * Adapts the main screen to the small layout. Search is hidden and reported inactive, leaving the
 * screen is refused, the basket and back/home controls are off, and barcode input stays on.
 */
package net.garvetra.tso.ui.screens.rpi.small;

import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.screens.MainScreen;
import net.garvetra.tso.ui.screens.context.MainScreenContext;

public class RPISmallMainScreen extends MainScreen {

    private static final String PROV_GRID_GRID = "prov_grid.grid";

    @Override
    protected boolean canExitFromScreen() {
        return false;
    }

    @Override
    public void setConfigForHeader() {
        // Runs the inherited header setup first, so the search panel is hidden only after it.
        super.setConfigForHeader();
        getById("panel.search").setVisible(false);
    }

    @Override
    public MainScreenContext getCurrentContext() {
        // Each call puts the current scroll position of the panel registered under this id into a
        // new context.
        return new MainScreenContext(((UiScrollGridPanel) getPanel(PROV_GRID_GRID)).getScrollPosition());
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @Override
    protected boolean isBarcodeListener() {
        return true;
    }
}
