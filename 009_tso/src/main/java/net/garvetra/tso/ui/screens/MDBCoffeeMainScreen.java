/*
 * Main screen for the MDB coffee mode, built from the screen.mdb.coffee.main panel, with basket
 * and search inactive and no back or home controls. It listens to the basket model and switches to
 * the basket screen once data changes while the basket holds items. The header logo opens the
 * service-menu access screen.
 */
package net.garvetra.tso.ui.screens;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.MDBContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.UiUtils;

public class MDBCoffeeMainScreen extends BaseScreen<MDBContext> implements ModelDataListener, MainFrame.ServiceMenuListener, DeniedBannerScreen {
    @UiModel
    private BasketModel basket;

    @UiAutowire
    private ScreenNavigator navigator;

    public MDBCoffeeMainScreen() {
        super(UiResources.getPanel("screen.mdb.coffee.main"), TsoScreen.mdbCoffee);
        // Registration relies on the basket model already being set when the base constructor
        // returns.
        basket.addModelDataListener(this);
    }

    @Override
    public MDBContext getCurrentContext() {
        return context;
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
    public void modelDataChanged(ModelChangedEvent e) {
        // Only data changes that leave the basket non-empty trigger navigation, so emptying the
        // basket keeps this screen in place.
        if (e.getWhatChanged() == ModelChangedEvent.CHANGED_DATA && !basket.isEmpty()) {
            Main.logger.debug("Item was added to cart. Navigate to cart");
            navigator.navigateTo(TsoScreen.basket, new BasketContext());
        }
    }

    @Override
    public void setConfigForHeader() {
        super.setConfigForHeader();
        UiUtils.setupServiceMenuPoint((UiLabel)getById("header.btn_logo"), this);
    }

    @Override
    public void enterServiceMenu() {
        // Unlike MainScreen, entry here is not gated by a configuration flag.
        navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
    }

    @Override
    protected boolean isBarcodeListener() {
        return true;
    }
}
