/*
 * Base for vending staff screens, which turns off the go-home inactivity timer, refuses exits by
 * Escape or timer, and always treats typed input as barcodes. Scanned items go to
 * processScannedItem. showScreen shows the employee from the context in the header. The exit
 * button recalculates vending and coffee items and refreshes the main screen before going home.
 */
package net.garvetra.tso.ui.screens;

import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.BaseVendingContext;

public abstract class BaseVendingScreen<T extends BaseVendingContext> extends BaseScreen<T> implements
        DeniedBannerScreen, DeniedGoHomeByTimer {

    @UiAutowire
    protected ContentManager contentManager;

    @UiPanelComponent(id = "btn.goBack")
    protected UiButton btnBack;
    @UiPanelComponent(id = "btn.header.exit")
    protected UiButton btnExit;
    @UiPanelComponent(id = "label.header.employeeId")
    protected UiLabel labelEmployeeId;
    @UiPanelComponent(id = "label.header.account")
    protected UiLabel labelEmployeeName;

    protected ShopEmployeesResponse.Employee employee;

    @UiAutowire
    protected VendingManager vendingManager;

    protected BaseVendingScreen(TsoScreen screen) {
        super(screen);
        // Set after super, so the inactivity action still exists but showScreen never arms it.
        inactivityGoHomePeriod = 0;

        btnBack.addActionListener(e -> onGoBack());
        // Recalculation and refresh happen before navigateHome, so the home screen shows the
        // changes made here.
        btnExit.addActionListener(e -> {
            vendingManager.recalcVendingItems();
            coffeeMaker.recalcCoffeeItems();
            contentManager.refreshMainScreen();
            navigator.navigateHome();
        });
    }

    /**
     * The context must carry an employee, whose fields are read without a null check. The id fills
     * a localized caption and the name is shown as "first last".
     */
    public void showScreen(T context) {
        super.showScreen(context);

        employee = context.getEmployee();

        labelEmployeeId.setText(TextResources.getString("captions.vending.employee_id", employee.id));
        labelEmployeeName.setText(employee.first_name + " " + employee.last_name);
    }

    protected void onGoBack() {
        navigator.navigateBack();
    }

    @Override
    protected boolean canExitFromScreen() {
        return false;
    }

    @Override
    protected boolean isBarcodeListener() {
        return true;
    }

    /**
     * item is null when the lookup found nothing. barcode holds the full raw text for 23-character
     * dated codes, and is null otherwise.
     */
    protected abstract void processScannedItem(DtoShopItemDetails item, String barcode);
}
