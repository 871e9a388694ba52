/*
 * Shows the screen that follows an issued bill: it fills the header labels according to the
 * payment context, shows the bill number, prints the issued-order document and then tracks the
 * order until it reaches a final state. A one-second Swing timer counts the elapsed time as mm:ss.
 * A daemon OrderCheckThread asks the server for the order's payment status every five seconds and
 * stops on status 2 or 6; on status 2 it also dispenses the items when vending is enabled. The
 * checkThread field marks the current poller. leaveScreen stops the timer and interrupts the
 * poller, and canExitFromScreen asks for confirmation while the poller is still running.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.dto.ItemsSet;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;

@UiTsoPanel("screen.billIssued")
public class BillIssuedScreen extends BaseFinalPaymentScreen<IssueBillContext> implements ActionListener {

    private static final String PANEL_CHECK = "panel.check";

    /**
     * Component ids for the bill-number label and the header logo, name and group labels, looked
     * up with getById on every showScreen.
     */
    private static final String LABEL_BILL_NUMBER = "label.billNumber";
    private static final String CRUMBS_LOGO = "crumbs.logo";
    private static final String CRUMBS_NAME = "crumbs.name";
    private static final String CRUMBS_GROUP = "crumbs.group";

    @UiAutowire private ContentManager contentManager;

    private Timer timer;
    /**
     * Elapsed seconds since showScreen. The timer increments it on each tick and updateTimer
     * renders it.
     */
    private int seconds;

    /**
     * The poller for the current visit. A running poller compares itself with this field after
     * each request, so replacing or clearing the field makes it return.
     */
    private OrderCheckThread checkThread;

    /**
     * These labels are resolved once in the constructor and then written both by the Swing timer
     * and by the poller thread.
     */
    private UiLabel labelTimer;
    private UiLabel labelCheckingText;
    private UiLabel labelStatusIcon;

    @UiAutowire private TransactionManager transactionManager;

    @UiAutowire private AlcoholManager alcoManager;

    public BillIssuedScreen() {
        super(TsoScreen.orderIssued);
        // 5*60*1000 = 300000, which is five minutes if the base class counts milliseconds.
        inactivityGoHomePeriod = 5*60*1000;
        ((UiButton) getById("btn.goBack")).addActionListener( (e) -> {
            // The user must confirm leaving only when vending is enabled. Any answer other than
            // yes keeps them on this screen.
            if (vendingManager.isVendingEnabled()) {
                if (MessageBox.show(TextResources.getString("captions.warn"),TextResources.getString("msg.cancel_check_bill_session"), BoxButton.getBtnYes(), BoxButton.getBtnNo()) != BoxButton.BoxButtonType.yes) {
                    return;
                }
            }
            navigator.navigateBack();
        });
        // The close button goes straight home, with no prompt in this handler.
        btnClose.addActionListener(e -> navigator.navigateHome());


        labelStatusIcon = (UiLabel) getById("label.status");
        labelTimer = (UiLabel) getById("label.timer");
        labelCheckingText = (UiLabel) getById("label.checkingText");
    }

    @Override
    public void showScreen(IssueBillContext context) {

        // The header is chosen by the concrete context type. If the context matches none of the
        // three types, the group, name and logo labels keep whatever text they had before.
        if( context.getPaymentContext() instanceof ProviderEditContext ) {
            ProviderEditContext pCtx = (ProviderEditContext)context.getPaymentContext();
            ((UiLabel)getById(CRUMBS_GROUP)).setText(TextResources.getPaysString("group." + pCtx.getProvider().getGroup().getId()));
            ((UiLabel)getById(CRUMBS_NAME)).setText(TextResources.getPaysString("provider." + pCtx.getProvider().getId() + ".full"));
            ((UiLabel)getById(CRUMBS_LOGO)).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(pCtx.getProvider().getId())));
        } else if( context.getPaymentContext() instanceof PayBasketContext ) {
            ((UiLabel)getById(CRUMBS_GROUP)).setText(TextResources.getString("captions.basket"));
            ((UiLabel)getById(CRUMBS_NAME)).setText(TextResources.getString("captions.basket_pay"));
            ((UiLabel)getById(CRUMBS_LOGO)).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
        } else if( context.getPaymentContext() instanceof QuickBuyContext ) {
            ((UiLabel)getById(CRUMBS_LOGO)).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
            ((UiLabel)getById(CRUMBS_GROUP)).setText(TextResources.getString("captions.quick_buy"));
            ((UiLabel)getById(CRUMBS_NAME)).setText(((QuickBuyContext)context.getPaymentContext()).getItem().getName());
        }
        ((UiLabel)getById(LABEL_BILL_NUMBER)).setText(context.getBillNumber());
        getPanel(PANEL_CHECK).setVisible(true);

        // The counter is reset before the first render so the timer shows 00:00 from the start,
        // not the time from a previous visit.
        seconds = 0;
        updateTimer();
        // Each tick calls actionPerformed on this screen once every 1000 ms.
        timer = new Timer(1000, this);
        timer.start();
        // A new poller replaces any previous one in checkThread, so an older thread still in a
        // request exits at its identity check.
        checkThread = new OrderCheckThread(context.getBillNumber());
        checkThread.start();

        labelStatusIcon.setImageIcon(UiResources.getInstance().loadImage("icon_hourglass"));

        revalidateRecursive();
        // The print fields come from the payment context, plus alcohol fields only when the
        // context has alcohol. They are then passed to the "order.issued" print template.
        Map<String, String> fields = new HashMap<String, String>();
        paysManager.fillPaymentContextFields(context, fields);
        if( context.hasAlcohol() ) {
            alcoManager.fillAlcoholFields(context, fields);
        }

        printManager.printDocument("order.issued", fields);
        super.showScreen(context);
    }

    @Override
    protected void doOperation( IssueBillContext context ) {
        // The context is stored and the user is sent home instead of a payment being performed
        // here.
        this.context = context;
        Main.findService(ScreenNavigator.class).navigateHome();
    }

    @Override
    public void leaveScreen() {
        // The timer is null if the screen is left before it was ever shown.
        if (timer != null)
            timer.stop();
        if(checkThread != null && checkThread.isAlive()) {
            // Interrupting wakes the poller from its five-second sleep, which ends run. Clearing
            // the field also makes a poller that is blocked in a request return once the request
            // completes.
            checkThread.interrupt();
            checkThread = null;
        }
        super.leaveScreen();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        seconds++;
        updateTimer();
    }

    private void updateTimer() {
        // Example: seconds = 125 gives "02:05". Past 99 minutes the minutes field simply grows
        // wider.
        labelTimer.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        labelTimer.repaint();
    }

    @Override
    protected boolean canExitFromScreen() {
        // The base class may veto exit first. While the poller is alive, answering yes to "need
        // more time" keeps the user here, because the method then returns false.
        if( ! super.canExitFromScreen() ) return false;
        if(checkThread != null && checkThread.isAlive()) {
            return MessageBox.show(TextResources.getString("captions.warn"),TextResources.getString("msg.need_more_time"), BoxButton.getBtnYes(), BoxButton.getBtnNo()) != BoxButton.BoxButtonType.yes;
        } else return true;
    }

    @Override
    protected ItemsSet dispenseItems(String orderNumber) {
        // Delegates unchanged to the base implementation. The poller calls this on status 2.
        return super.dispenseItems(orderNumber);
    }

    private class OrderCheckThread extends Thread {

        private String orderShortId;
        private String orderNumber;

        public OrderCheckThread(String orderNumber) {
            // A daemon thread does not keep the JVM running if the application exits while
            // polling.
            setDaemon(true);
            this.orderNumber = orderNumber;
            // The encoded id is computed once, and its tail (from the second character) is sent in
            // every request.
            orderShortId = PaysManager.encodeNewOrder(orderNumber);
        }

        @Override
        public void run() {
            try {
                while(!isInterrupted()) {
                        labelCheckingText.setText(TextResources.getString("captions.cashier.checkingStatusInAction"));
                        labelCheckingText.repaint();
                        try {
                            // The query filters by this terminal's profile and shop id and by the
                            // order's short id. The other filters are left null.
                            ShopOrdersResponse searchResponse = (ShopOrdersResponse) transactionManager
                                    .sendRequest(new GetShopOrdersRequest(paysManager.getProfileId(), Arrays.asList(config.getShop().getId()), null, orderShortId.substring(1), null));
                            // A poller whose screen visit has ended leaves without touching the screen.
                            if (checkThread != this)
                                return;
                            // If the search finds no order, status stays 0 and the text stays "?",
                            // so the loop keeps polling.
                            int statusId = 0;
                            String payStatusStr = "?";
                            if( searchResponse.result.count > 0 ) {
                                statusId = searchResponse.result.orders.get(0).paymentStatus.id;
                                payStatusStr = searchResponse.result.orders.get(0).paymentStatus.title;
                            }
                            labelCheckingText.setText(TextResources.getString("captions.cashier.checkingStatus", payStatusStr));
                            if( statusId == 2 ) { // 2: Оплачен
                                labelStatusIcon.setImageIcon(UiResources.getInstance().loadImage("icon_order_paid"));
                                if (vendingManager.isVendingEnabled()) {
                                    dispenseItems(orderNumber);
                                }
                                // exit from thread if finished
                                break;
                            } else if( statusId == 6 ) {  // 6: Отменен
                                labelStatusIcon.setImageIcon(UiResources.getInstance().loadImage("icon_order_cancelled"));
                                // exit from thread if cancelled
                                break;
                            }
                        } catch (TransactionException e) {
                            // Server errors are logged and shown, and polling continues after the
                            // usual five-second pause.
                            Main.logger.warn("Server error while checking order status", e);
                            labelCheckingText.setText(TextResources.getString("captions.cashier.checkingStatus", "Server error"));
                        }
                        labelCheckingText.repaint();
                        revalidateRecursive();
                        // The five-second pause sets the polling rate. An interrupt here throws
                        // InterruptedException and ends the thread.
                        Thread.sleep(5*1000);
                }
                // This is reached only through a break on a final status. Stopping the timer
                // freezes the display at the time the final status was seen.
                labelStatusIcon.repaint();
                labelCheckingText.repaint();
                timer.stop();
            } catch (InterruptedException e) {
                // thread interrupted (screen is closed)
            }
        }
    }


    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

}
