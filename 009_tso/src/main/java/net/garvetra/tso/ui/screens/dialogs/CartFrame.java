/*
 * Builds the shopping-cart panel as a borderless internal frame and slides it between a shown and
 * a collapsed rectangle. The constructor loads the panel layout, wires its controls, then picks
 * bottom or side geometry from the screen orientation and configuration. Pay and clear actions
 * delegate to the shared BasketModel, and client-ID entry goes through an on-screen keyboard into
 * GlobalData. CashierCartFrame adds a second view of abandoned (paused) carts and re-routes the
 * pay and clear actions by the view in use.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.CofixTransactionManager;
import net.garvetra.tso.core.CreateTempOrderManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.BaseScreen;
import net.garvetra.tso.ui.screens.KeyboardHelper;
import net.garvetra.tso.ui.screens.SetDiscountScreen;
import net.garvetra.tso.ui.screens.context.DiscountContext;
import net.garvetra.tso.ui.screens.models.BasketAbandonedCartsModel;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * The superclass constructor calls the overridable loadFrameXML and initControls, so subclasses
 * get their panel built before their own field initializers and constructor body run.
 */
public class CartFrame extends JInternalFrame {

    private static final int DEFAULT_CART_HEIGHT = 500;
    private static final int EXTRA_SPACE = 20;
    private static final int DEFAULT_HEADER_HEIGHT = 70;
    private static final int HIDDEN_CART_HEIGHT = 200;

    public static final String KEYBOARD_FOR_CLIENT_ID = "popup.askCliendIdCart";
    protected PosConfiguration config = Main.findService(PosConfiguration.class);
    protected CofixTransactionManager cofixMan = Main.findService(CofixTransactionManager.class);
    protected CreateTempOrderManager clientDiscountManager = Main.findService(CreateTempOrderManager.class);
    protected ScreenNavigator navi = Main.findService(ScreenNavigator.class);
    protected UiButton cleanCart;
    UiButton pauseCart, discontAmount;
    protected UiLabel payOrder;
    protected UiTextField clientIdField;
    protected UiButton btnApplyClientId;

    protected UiLabel labelArrow;
    protected TsoPanel panel, panelCurrentCart, panelItems, panelPaymentData;
    TsoPanel panelActions;
    protected BasketModel basketModel;

    BaseScreen.ControlPulsator buyPulsator = new BaseScreen.ControlPulsator();

    protected Rectangle
            defaultPosition = new Rectangle(0, 0, 0, 0),
            hiddenPosition = new Rectangle(0, 0, 0, 0);

    /**
     * Field initializers run in text order before the constructor body, so config is already set
     * here and padding is ready for the rectangle setters.
     */
    private int padding = config.getConfig().getMainScreenView().getPadding();

    public CartFrame() {
        // Removing the border and title pane leaves only the loaded panel visible, with no window
        // decoration.
        setBorder(null);
        ((BasicInternalFrameUI) getUI()).setNorthPane(null);
        setOpaque(false);
        loadFrameXML();
        initControls();
        add(panel, BorderLayout.CENTER);
        // basketModel is looked up after initControls, which is fine because the listeners wired
        // there read it only when an event fires.
        basketModel = Models.findModel(BasketModel.class);

        // A vertical view always takes the bottom layout, even if the configuration asks for a
        // side basket; loadFrameXML picks the panel from the configuration alone.
        if (UiResources.isCurrentViewVertical()) {
            setBottomCartRect();
        } else if (config.isBasketBottom()) {
            setBottomCartRect();
        } else {
            setSideCartRect();
        }

        setBounds(defaultPosition);
    }

    /**
     * With displayHeight 1080 and padding 10, the shown cart gets y = 1080 - 500 - 70 = 510 and
     * height 500 - 20 = 480, and its width is displayWidth - 20. Collapsed, it sits at y = 1080 -
     * 200 = 880 with height 300.
     */
    private void setBottomCartRect() {
        defaultPosition.x = 0;
        defaultPosition.y = UiResources.getInstance().displayHeight - DEFAULT_CART_HEIGHT - DEFAULT_HEADER_HEIGHT;
        defaultPosition.width = UiResources.getInstance().displayWidth - padding * 2;
        defaultPosition.height = DEFAULT_CART_HEIGHT - padding * 2;

        hiddenPosition.x = 0;
        hiddenPosition.y = UiResources.getInstance().displayHeight - HIDDEN_CART_HEIGHT;
        hiddenPosition.width = UiResources.getInstance().displayWidth;
        hiddenPosition.height = 300;
    }

    /**
     * With displayWidth 1920 and sideCartWidth 400, both rectangles start at x = 1920 - 400 - 20 =
     * 1500 and are 420 wide. Shown, the cart runs from y = 70 down to the bottom edge; collapsed,
     * it keeps only the last 200 pixels.
     */
    private void setSideCartRect() {
        defaultPosition.x = UiResources.getInstance().displayWidth - config.getConfig().getMainScreenView().getSideCartWidth() - EXTRA_SPACE;
        defaultPosition.y = DEFAULT_HEADER_HEIGHT;
        defaultPosition.width = config.getConfig().getMainScreenView().getSideCartWidth() + EXTRA_SPACE;
        defaultPosition.height = UiResources.getInstance().displayHeight - DEFAULT_HEADER_HEIGHT;

        hiddenPosition.x = UiResources.getInstance().displayWidth - config.getConfig().getMainScreenView().getSideCartWidth() - EXTRA_SPACE;
        hiddenPosition.y = UiResources.getInstance().displayHeight - HIDDEN_CART_HEIGHT;
        hiddenPosition.width = config.getConfig().getMainScreenView().getSideCartWidth() + EXTRA_SPACE;
        hiddenPosition.height = HIDDEN_CART_HEIGHT;
    }

    protected void loadFrameXML() {
        if (config.isBasketBottom()) {
            panel = new TsoPanel(UiResources.getPanel("screen.bottomBasketPanel"));
        } else {
            panel = new TsoPanel(UiResources.getPanel("screen.sideBasketPanel"));
        }
    }

    /**
     * True while the frame uses defaultPosition; pullDownCart flips it on each toggle.
     */
    boolean isShowing = true;

    /**
     * Toggles between the two rectangles, then shows the items and actions only when expanded. In
     * a cashier frame on the abandoned-cart view the items panel stays hidden even when expanded,
     * because that view shows the abandoned carts list instead.
     */
    ActionListener pullDownCart = e -> {
        if (isShowing)
            setBounds(hiddenPosition);
        else
            setBounds(defaultPosition);
        isShowing = !isShowing;
        panelItems.setVisible(isShowing && !(this instanceof CashierCartFrame
                && ((CashierCartFrame) this).currentView == CashierCartFrame.CurrentView.abandonedCart));
        panelActions.setVisible(isShowing);
        labelArrow.setSelected(isShowing);
    };

    /**
     * Controls are looked up by id in the loaded panel, so each id must exist there or the casts
     * and calls below fail.
     */
    protected void initControls() {

        cleanCart = (UiButton) panel.getById("btn.cleanCart");
        payOrder = (UiLabel) panel.getById("btn.orderPay");
        pauseCart = (UiButton) panel.getById("btn.pauseCart");
        pauseCart.setVisible(config.getRunMode() != XmlRunMode.coffeemachine); // hide pause cart button for coffee machines
        discontAmount = (UiButton) panel.getById("btn.discontAmount");
        discontAmount.setVisible(config.getRunMode() != XmlRunMode.coffeemachine); // hide discounts for coffee machines

        clientIdField = (UiTextField) panel.getById("edit.client_id_card");
        btnApplyClientId = (UiButton) panel.getById("btn.applyClientId");
        panelCurrentCart = (TsoPanel) panel.getById("panel.current.cart");
        panelItems = (TsoPanel) panel.getById("panel.items");
        panelPaymentData = (TsoPanel) panel.getById("panel.payment.data");
        labelArrow = (UiLabel) panel.getById("basket.push.pull");
        panelActions = (TsoPanel) panel.getById("panel.actions");

        UiUtils.setActionForControls(panelCurrentCart, pullDownCart, "");
        cleanCart.addActionListener(getCleanCartAction());
        payOrder.addActionListener(getPayOrderAction());
        buyPulsator.setControl(payOrder);

        // The client-ID row is wired only when card client IDs are enabled; otherwise its
        // listeners are never added.
        if (config.isUseCardClientID()) {
            panel.getById("panel.client.id").setVisible(true);
            clientIdField.setText("");

            new KeyboardHelper(new KeyboardListener() {

                @Override
                public void onEnterPressed() {
                    btnApplyClientId.doClick();
                }

                // Each typed character is appended, and the text is copied into GlobalData at
                // once, so the stored client ID always matches the field. Apply is enabled only
                // for non-empty text.
                @Override
                public void onCharacterTyped(char ch) {
                    clientIdField.setText(clientIdField.getText() + ch);
                    GlobalData.currentClientId = clientIdField.getText();
                    btnApplyClientId.setEnabled(!clientIdField.getText().isEmpty());
                }

                @Override
                public void onBackspace() {
                    // Backspace on an empty field leaves it empty, and Apply stays disabled.
                    if (!clientIdField.getText().isEmpty())
                        clientIdField.setText(clientIdField.getText().substring(0, clientIdField.getText().length() - 1));
                    GlobalData.currentClientId = clientIdField.getText();
                    btnApplyClientId.setEnabled(!clientIdField.getText().isEmpty());
                }
            }, navi.getPopup(KEYBOARD_FOR_CLIENT_ID), "en", true);

            clientIdField.addActionListener(e -> {
                btnApplyClientId.setEnabled(true);
                clientIdField.setSelected(true);
                navi.showPopup(KEYBOARD_FOR_CLIENT_ID);
            });
            // Apply disables itself and closes the keyboard before handing over to the order
            // manager, which is called with a null event.
            btnApplyClientId.addActionListener(e -> {
                btnApplyClientId.setEnabled(false);
                clientIdField.setSelected(false);
                navi.hidePopup(KEYBOARD_FOR_CLIENT_ID);
                clientDiscountManager.actionPerformed(null);
            });
        }
    }

    protected ActionListener getPayOrderAction() {
        return e -> basketModel.processPayment();
    }

    /**
     * Clearing runs only after the user confirms. A Cofix refund is requested only when Cofix is
     * enabled and a QR was accepted, and the refund goes out before the session is cleared.
     */
    protected ActionListener getCleanCartAction() {
        return e -> {
            if (BoxButton.BoxButtonType.yes == MessageBox.show(true, "msg_remove_cart",
                    TextResources.getString("messageBox.clear.cart"),
                    BoxButton.getBtnCancel(),
                    BoxButton.getBtnYes(TextResources.getString("messageBox.delete")))) {
                basketModel.clear();
                clientIdField.setText("");
                clientIdField.repaint();
                if (cofixMan.isEnabled() && cofixMan.acceptedQR) {
                    cofixMan.sendOrderRefundRequest();
                    cofixMan.clearSession();
                }
            }
        };
    }

    @Override
    public void show() {
        super.show();
        // The buy button pulses only when isNotWindows() returns false; hide stops the pulse under
        // the same test.
        if (!UiResources.getInstance().isNotWindows() && buyPulsator != null) buyPulsator.startPulse();
    }

    @Override
    public void hide() {
        super.hide();
        if (!UiResources.getInstance().isNotWindows() && buyPulsator != null) buyPulsator.stopPulse();
    }

    /**
     * Holds a work cart and a list of abandoned carts, switched by tabs. Pay and clear act on
     * whichever view is current.
     */
    public static class CashierCartFrame extends CartFrame {

        TsoPanel panelAbandonedCartTab;

        TsoPanel panelAbandonedCarts;

        protected BasketAbandonedCartsModel abandonedCartModel;

        public enum CurrentView {
            abandonedCart, workCart
        }

        /**
         * Set after the CartFrame constructor returns, so the overridden initControls must not
         * read it. Its listeners read it only when an event fires.
         */
        private CurrentView currentView = CurrentView.workCart;

        public CashierCartFrame() {
            abandonedCartModel = Models.findModel(BasketAbandonedCartsModel.class);
        }

        @Override
        protected void loadFrameXML() {
            panel = new TsoPanel(UiResources.getPanel("screen.bottomCashierBasketPanel"));
        }

        @Override
        protected void initControls() {
            super.initControls();

            // Pause and discount are looked up again from the cashier panel and enabled, even for
            // run modes where the base class hid them.
            pauseCart = (UiButton) panel.getById("btn.pauseCart");
            pauseCart.setEnabled(true);
            discontAmount = (UiButton) panel.getById("btn.discontAmount");
            discontAmount.setEnabled(true);

            labelArrow = (UiLabel) panel.getById("basket.push.pull");
            labelArrow.addActionListener(pullDownCart);
            panelActions = (TsoPanel) panel.getById("panel.actions");

            panelAbandonedCartTab = (TsoPanel) panel.getById("panel.abandoned.cart");
            panelAbandonedCarts = (TsoPanel) panel.getById("panel.abandoned.carts");

            // Each tab sets currentView and swaps which list is visible, so the pay and clear
            // actions see the view the user selected.
            UiUtils.setActionForControls(panelCurrentCart, e -> {
                currentView = CurrentView.workCart;
                panelItems.setVisible(true);
                panelAbandonedCarts.setVisible(false);
            }, "", labelArrow);
            UiUtils.setActionForControls(panelAbandonedCartTab, e -> {
                currentView = CurrentView.abandonedCart;
                panelItems.setVisible(false);
                panelAbandonedCarts.setVisible(true);
            }, "");

            // Pausing works only on a non-empty work cart. After confirmation, a snapshot of the
            // basket is pushed to the abandoned list and the work basket is cleared.
            pauseCart.addActionListener(e -> {
                if (currentView == CurrentView.workCart && !basketModel.isEmpty()) {
                    if (BoxButton.BoxButtonType.yes == MessageBox.show(true, "msg_pause_cart",
                            TextResources.getString("messageBox.want.hide.cart"),
                            BoxButton.getBtnCancel(),
                            BoxButton.getBtnYes(TextResources.getString("messageBox.hide")))) {
                        abandonedCartModel.text = null;
                        abandonedCartModel.push(new BasketAbandonedCartsModel.AbandonedCart(basketModel));
                        basketModel.clear();
                    }
                }
            });

            // Read once while the frame is built, so turning discounts on later does not wire the
            // button.
            if (GlobalData.isDiscountEnabled) {
                discontAmount.addActionListener(e -> {
                    if (!basketModel.isEmpty()) {
                        (new SetDiscountScreen()).showPopup(new DiscountContext());
                    }
                });
                discontAmount.setEnabled(true);
            }
        }

        /**
         * In the abandoned view, the chosen cart is first loaded into the work basket and then
         * paid. If no cart is chosen, nothing happens.
         */
        @Override
        protected ActionListener getPayOrderAction() {
            return e -> {
                if (currentView == CurrentView.workCart) {
                    basketModel.processPayment();
                }

                if (currentView == CurrentView.abandonedCart && abandonedCartModel.getCurrentCart() != null) {
                    abandonedCartModel.updateCurrentWorkBasket(abandonedCartModel.getCurrentCart());
                    basketModel.processPayment();
                }
            };
        }

        /**
         * In the work view this matches the base clear action. In the abandoned view it removes
         * only the chosen abandoned cart and sends no Cofix refund.
         */
        @Override
        protected ActionListener getCleanCartAction() {
            return e -> {
                if (currentView == CurrentView.workCart) {
                    if (BoxButton.BoxButtonType.yes == MessageBox.show(true, "msg_remove_cart",
                            TextResources.getString("messageBox.clear.cart"),
                            BoxButton.getBtnCancel(),
                            BoxButton.getBtnYes(TextResources.getString("messageBox.delete")))) {
                        basketModel.clear();
                        clientIdField.setText("");
                        clientIdField.repaint();
                        if (cofixMan.isEnabled() && cofixMan.acceptedQR) {
                            cofixMan.sendOrderRefundRequest();
                            cofixMan.clearSession();
                        }
                    }
                } else {
                    if (BoxButton.BoxButtonType.yes == MessageBox.show(true, "msg_remove_cart",
                            TextResources.getString("messageBox.delete.cart"),
                            BoxButton.getBtnCancel(),
                            BoxButton.getBtnYes(TextResources.getString("messageBox.delete")))) {
                        abandonedCartModel.removeChosenCart();
                        clientIdField.setText("");
                        clientIdField.repaint();
                    }
                }
            };
        }
    }
}
