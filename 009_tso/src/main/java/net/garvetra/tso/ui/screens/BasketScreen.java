/*
 * Runs the main basket screen. Buttons pay for the basket or clear it, an optional client-id card
 * field takes input from a popup keyboard, and the header logo opens the service menu. The no-arg
 * constructor adds the self-service or cashier differences, covering the discount and paused-cart
 * controls. The screen listens to the basket model so the enabled state of the pay and discount
 * buttons follows the basket contents. Keyboard callbacks send typed characters to the client-id
 * field while it is selected and otherwise hand them to the base barcode handling. The client id
 * travels through GlobalData.currentClientId, which is written on Apply and on leaving the screen
 * and read back when the screen is shown.
 */
package net.garvetra.tso.ui.screens;

import javax.swing.JComponent;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CreateTempOrderManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.DiscountContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.screens.models.BasketAbandonedCartsModel;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.UiUtils;

public class BasketScreen extends BaseScreen<BasketContext> implements ModelDataListener, TabKeyListener, MainFrame.ServiceMenuListener {

    private static final String BTN_CLEAN_CART = "btn.cleanCart";
    private static final String BTN_ORDER_PAY = "btn.orderPay";
    private static final String BTN_PAUSE_CART = "btn.pauseCart";

    /**
     * Popup id of the on-screen keyboard used to type the client id, shared with KeyboardHelper
     * and the show and hide calls below.
     */
    public static final String KEYBOARD_FOR_CLIENT_ID = "popup.askCliendIdCart";

    @UiModel("app.basket")
    private BasketModel basketModel;

    @UiModel("basket.abandoned.carts")
    private BasketAbandonedCartsModel abandonedBasketModel;
    @UiPanelComponent(id = "btn.discontAmount")
    private UiButton btnSetDiscount;
    @UiPanelComponent(id = "btn.orderPay")
    private UiLabel btnPay;

    @UiPanelComponent(id = "panel.current.cart")
    private TsoPanel panelCurrentCart;
    @UiPanelComponent(id = "panel.items")
    private TsoPanel panelItems;
    @UiPanelComponent(id = "panel.abandoned.cart")
    private TsoPanel panelAbandonedCartTab;
    @UiPanelComponent(id = "panel.abandoned.carts")
    private TsoPanel panelAbandonedCarts;

    UiTextField clientIdField;
    UiButton btnApplyClientId;

    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private LoyaltyManager loyaltyMan;

    @UiAutowire
    private CreateTempOrderManager clientDiscountManager;

    @UiAutowire
    private VendingManager vending;

    public BasketScreen(XmlPanel panel, TsoScreen screen) {
        super(panel, screen);
        // Registering here makes modelDataChanged refresh the bottom buttons whenever the basket
        // changes.
        basketModel.addModelDataListener(this);

        btnPay.addActionListener(e -> basketModel.processPayment());

        ((UiButton) getById(BTN_CLEAN_CART)).addActionListener(e -> {
            basketModel.clear();
            navigator.navigateHome();
        });

        try {

            // The client-id fields are looked up only when the config enables card client IDs;
            // otherwise they stay null, which the keyboard callbacks check before using them.
            getById("panel.client.id").setVisible(config.isUseCardClientID());
            if (config.isUseCardClientID()) {
                clientIdField = (UiTextField) getById("edit.client_id_card");
                btnApplyClientId = (UiButton) getById("btn.applyClientId");

                new KeyboardHelper(this, navigator.getPopup(KEYBOARD_FOR_CLIENT_ID), "en", true);

                // Clicking the field enables Apply, marks the field selected so typed characters
                // go to it, and opens the keyboard popup.
                clientIdField.addActionListener(e -> {
                    btnApplyClientId.setEnabled(true);
                    clientIdField.setSelected(true);
                    navigator.showPopup(KEYBOARD_FOR_CLIENT_ID);
                });
                // Apply undoes the field's selection state, hides the keyboard, publishes the
                // typed id globally, and then asks the discount manager to act on it with a null
                // event.
                btnApplyClientId.addActionListener(e -> {
                    btnApplyClientId.setEnabled(false);
                    clientIdField.setSelected(false);
                    navigator.hidePopup(KEYBOARD_FOR_CLIENT_ID);
                    GlobalData.currentClientId = clientIdField.getText();
                    clientDiscountManager.actionPerformed(null);
                });
            }
        }
        catch(Exception e) {

        }

        // The label may be absent from the panel layout, so the lookup that allows null is used
        // and each use below is guarded.
        JComponent labelReturnBack = getByIdWithNull("label.return.back");

        // In the basket scenario the recommendations and the return-back label are hidden;
        // otherwise the label navigates back.
        if (config.isBasketScenario()) {
            JComponent recomendations = getByIdWithNull("recomendations");
            if (recomendations != null)
                recomendations.setVisible(false);

            if (labelReturnBack != null)
                labelReturnBack.setVisible(false);
        } else {
            if (labelReturnBack != null)
                ((UiLabel) labelReturnBack).addActionListener(e -> navigator.navigateBack());
        }

        // The header logo becomes the service-menu entry point, which calls enterServiceMenu
        // below.
        UiUtils.setupServiceMenuPoint((UiLabel) getById("header.btn_logo"), this);
    }

    public BasketScreen() {
        this(UiResources.getPanel("screen.basket"), TsoScreen.basket);
        // Self-service mode hides the discount, paused-cart and pause controls, so none of their
        // handlers are wired.
        if (config.isYourselfService()) {
            btnSetDiscount.setVisible(false);
            panelAbandonedCartTab.setVisible(false);
            panelAbandonedCarts.setVisible(false);
            getById(BTN_PAUSE_CART).setVisible(false);
        } else {
            if (GlobalData.isDiscountEnabled) {
                btnSetDiscount.addActionListener(e -> new SetDiscountScreen().showPopup(new DiscountContext()));
            } else {
                btnSetDiscount.setVisible(false);
            }

            // The two tabs switch the view between the current item list and the paused carts.
            UiUtils.setActionForControls(panelAbandonedCartTab, e -> {
                panelItems.setVisible(false);
                panelAbandonedCarts.setVisible(true);
            }, "");

            ((UiButton) getById(BTN_PAUSE_CART)).addActionListener(e -> {
                // The paused cart is built from the basket before it is cleared, so it takes the
                // basket's contents at that point.
                abandonedBasketModel.push(new BasketAbandonedCartsModel.AbandonedCart(basketModel));
                basketModel.clear();
            });
        }

        UiUtils.setActionForControls(panelCurrentCart, e -> {
            panelItems.setVisible(true);
            panelAbandonedCarts.setVisible(false);
        }, "");
    }

    @Override
    public void showScreen(BasketContext context) {
        super.showScreen(context);

        // Firing a full change makes every basket listener, this screen included, redraw from the
        // current basket on each showing.
        basketModel.fireModelChanged(ModelChangedEvent.CHANGED_ALL);

        revalidateRecursive();

        // Emptying the barcode buffer stops a partial scan left from an earlier visit from being
        // submitted.
        barcode.delete(0, barcode.length());
        changeFocus(null);

        // Refills the client-id field with the id saved when the screen was last left or the id
        // was applied.
        if (config.isUseCardClientID()) {
            ((UiTextField) getById("edit.client_id_card")).setText(GlobalData.currentClientId);
            ((UiTextField) getById("edit.client_id_card")).repaint();
        }
    }

    @Override
    public void onCharacterTyped(char ch) {
        // While the client-id field is selected, typed characters are appended to it instead of
        // being fed to barcode handling.
        if (clientIdField != null && clientIdField.isSelected()) {
            clientIdField.setText(clientIdField.getText() + ch);
            clientIdField.repaint();
        }
        else
            super.onCharacterTyped(ch);
    }

    @Override
    public void onBackspace() {
        // Backspace only edits the selected client-id field, removing its last character; with the
        // field empty or unselected, no text changes.
        if (clientIdField != null && clientIdField.isSelected()) {
            String clientIdText = clientIdField.getText();
            if (!clientIdText.isEmpty()) {
                clientIdField.setText(clientIdText.substring(0, clientIdText.length() - 1));
            }
            clientIdField.repaint();
        }
    }

    @Override
    public void onEnterPressed() {
        // Enter while the field is selected acts as an Apply click.
        if (clientIdField != null && clientIdField.isSelected()) {
            btnApplyClientId.doClick();
            return;
        }

        Main.logger.debug("Basket enter pressed " + barcode);
        // Enter with an empty barcode buffer is ignored, so only a pending scan reaches the base
        // handler.
        if (barcode.length() > 0)
            super.onEnterPressed();
    }

    @Override
    public void leaveScreen() {
        super.leaveScreen();
        // Saves the typed id so showScreen can restore it next time.
        if (config.isUseCardClientID()) {
            GlobalData.currentClientId = ((UiTextField) getById("edit.client_id_card")).getText();
        }
    }

    @Override
    protected void doDefaultEnterOperation() {
        // do basket nothing..
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // Any change whose flags share a bit with mask 3 refreshes the bottom buttons; other
        // changes are ignored.
        if ((e.getWhatChanged() & 3) != 0) {
            updateBottom();
        }
    }

    private void updateBottom() {
        // Pay needs a positive total quantity, and discount needs a non-empty basket with
        // discounts enabled globally.
        btnPay.setEnabled(basketModel.getTotalQuantity() > 0);
        btnSetDiscount.setEnabled(!basketModel.isEmpty() && GlobalData.isDiscountEnabled);
    }

    @Override
    public BasketContext getCurrentContext() {
        // Each call returns a fresh, empty context.
        return new BasketContext();
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    protected boolean isBarcodeListener() {
        return true;
    }

    @Override
    public void enterServiceMenu() {
        // Both branches go home first; self-service then opens the service-menu access screen,
        // while cashier mode opens the dashboard for the current employee.
        if (config.isYourselfService()) {
            navigator.navigateHome();
            navigator.navigateTo(TsoScreen.serviceMenuAccess, new NullContext());
        } else {
            navigator.navigateHome();
            navigator.navigateTo(TsoScreen.cashierDashboard, new ServiceMenuContext(paysManager.getCurrentEmployee()));
        }
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @Override
    public boolean isSearchActive() {
        // Unlike the market basket screen, this screen keeps search available.
        return true;
    }
}
