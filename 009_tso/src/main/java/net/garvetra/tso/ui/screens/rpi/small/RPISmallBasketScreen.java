/*
 * Drives the small-layout basket screen. The constructor wires the close label to going back, the
 * payment panel to the basket model's payment step, and the add-items label to going home, and
 * makes the header logo open the service menu. The overridden hooks switch off search, back/home
 * and the basket control, and keep barcode input on.
 */
package net.garvetra.tso.ui.screens.rpi.small;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.BaseScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.UiUtils;

public class RPISmallBasketScreen extends BaseScreen<BasketContext> implements MainFrame.ServiceMenuListener {

    @UiAutowire
    ScreenNavigator navi;

    @UiModel
    BasketModel basket;

    @UiPanelComponent(id = "panel.payment.btn")
    TsoPanel panelPaymentBtn;

    @UiPanelComponent(id = "label.add.new.items")
    UiLabel labelAddNewItems;

    @UiPanelComponent(id = "label.cart.header")
    UiLabel labelCartHeader;

    @UiPanelComponent(id = "label.close.window")
    UiLabel labelClose;

    public RPISmallBasketScreen() {
        // The annotated fields are used right after this call, so they must already be filled when
        // the base constructor returns, or the listener setup below fails.
        super(UiResources.getPanel("screen.basket"), TsoScreen.basket);

        labelClose.addActionListener(e -> navi.navigateBack());
        UiUtils.setActionForControls(panelPaymentBtn, e -> basket.processPayment(), "");
        labelAddNewItems.addActionListener(e -> {
            // While the cart holds the item this check looks for, going back to the catalog is
            // blocked, and an OK-only message appears instead of navigating home.
            if (basket.isMDBCoffeeInCart()) {
                MessageBox.show(
                        "",
                        TextResources.getString("msg.please.buy.your.coffee"),
                        BoxButton.getBtnOk());
            } else {
                navi.navigateHome();
            }
        });

        UiUtils.setupServiceMenuPoint((UiLabel)getById("header.btn_logo"), this);
    }

    @Override
    public void enterServiceMenu() {
        // Self-service setups go to the access screen with an empty context. Otherwise the cashier
        // dashboard opens with the employee the payment manager currently reports.
        if (config.isYourselfService()) {
            navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
        } else {
            navigator.navigateTo(TsoScreen.cashierDashboard, new ServiceMenuContext(paysManager.getCurrentEmployee()));
        }
    }

    @Override
    public BasketContext getCurrentContext() {
        // Returns the stored inherited context object itself; nothing is rebuilt from the screen's
        // state.
        return context;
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

    @Override
    protected boolean isBasketActive() {
        return false;
    }
}
