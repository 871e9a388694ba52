/*
 * Keeps a temporary server-side order in step with the POS basket. At startup, orders left in the
 * local api_orders table are marked with status -2. Each basket update event clears the order
 * state when the basket is empty. Otherwise it assigns a long and a short order number when none
 * exists yet and passes the basket to PaysManager as an order for processing. When a number is
 * first assigned on that path, a polling thread looks up the server order by its short number. If
 * the server total differs from the basket total, the thread updates the basket items from the
 * server.
 */
package net.garvetra.tso.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetOrderStatusRequest;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class CreateTempOrderManager implements AppModule, ActionListener {

    @UiAutowire
    private ProgressWindow progress;

    @UiAutowire(requiredOnStart = false)
    PaysManager paysManager;
    @UiAutowire(requiredOnStart = false)
    TransactionManager transactionManager;

    /**
     * An empty string means no order is open; setOrderNumber assigns a number only in that state,
     * and clearBasketData returns it to that state.
     */
    String orderNumber = "";
    // short order number
    String shortNumber = "";
    /**
     * Shared with the polling thread, whose loop runs while this flag is true; setting it false in
     * clearBasketData stops that thread.
     */
    AtomicBoolean isOrderEditing = new AtomicBoolean(false);
    // order counter index for today's orders
    int dayCounter = 1;

    @Override
    public void preStartModule() {
        // Registers one startup step, which startModule completes after the cleanup.
        if (progress != null)
            progress.addSteps(1);
    }

    @Override
    public void startModule() throws ConfigurationException {
        removeOldUpdaidOrders();
        if (progress != null)
            progress.stepIt();
    }
    
    /**
     * Mark all old unpaid orders as removed
     * 
     */
    private void removeOldUpdaidOrders(){
        Main.logger.debug("Remove unpaid before orders");
        // Status -2 is in the excluded list, so orders already marked are not selected again; rows
        // whose status is null are selected.
        String inClause = "-2, 8, 3, 4, 7, 16";
        List<String> orders = new ArrayList<>();
        try (Connection c = TerminalDatabase.getConnection()) {
            // The list is joined into the SQL as text. Only order numbers are read at this point,
            // and the updates happen afterwards.
            try (PreparedStatement pstmt = c.prepareStatement("select order_number from api_orders where server_order_status is null or server_order_status not in (" + inClause + ")")) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        orders.add(rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }
        // Each order is updated on its own connection, so a failure on one order is logged and the
        // rest are still processed.
        if(!orders.isEmpty()) {
            for (String o : orders) {
                try (Connection c = TerminalDatabase.getConnection()) {
                    try (PreparedStatement pstmt = c.prepareStatement("update api_orders set server_order_status=? where order_number=?")) {
                        pstmt.setInt(1, -2);
                        pstmt.setString(2, o);
                        Main.logger.debug("Removed orders count {}",  pstmt.executeUpdate());
                    }
                } catch (SQLException e) {
                    Main.logger.error("Database error", e);
                }    
            }
        }
    }

    @Override
    public void stopModule() {

    }

    private void clearBasketData(BasketModel basketModel){
        // Runs only when the basket is empty. It drops the temp order under the current number,
        // resets both numbers and the client id, and ends polling.
        if (basketModel.isEmpty()) {
            System.err.println("Remove client id " + paysManager.removeTempOrderFromDB(orderNumber, false));
            orderNumber = "";
            shortNumber = "";
            GlobalData.currentClientId = "";
            isOrderEditing.set(false);
        }
    }
    
    private void setOrderNumber(BasketModel basketModel, WaitingUpdatesForOrder waiter){
        if (orderNumber.isEmpty()) {
            Date now = new Date();
            // The counter is today's order count plus one, so with 12 orders already today it
            // becomes 13 and goes into the long number.
            dayCounter = paysManager.getTodayTodayOrders(now) + 1;
            orderNumber = paysManager.createLongOrderNumber(now, dayCounter);
            // The short number is the encoded long number without its first character.
            shortNumber = PaysManager.encodeNewOrder(orderNumber).substring(1);
            // A new flag is created so that the new thread does not share the flag of an earlier
            // order, which clearBasketData has already set to false.
            isOrderEditing = new AtomicBoolean(true);
            basketModel.setShortNumber(shortNumber);
            basketModel.setOrderNumber(orderNumber);
            // The waiter's field initializer captured the previous flag when it was constructed,
            // so it is pointed at the new one here before start.
            if(waiter != null){
                waiter.editing = isOrderEditing;
                waiter.start();
            }
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Main.logger.debug("Perform update cart action");
        BasketModel basketModel = Models.findModel("app.basket");

        clearBasketData(basketModel);

        // An order is created only when there are items and a client id; clearBasketData above has
        // already handled the empty basket.
        if (!basketModel.isEmpty() && !GlobalData.currentClientId.isEmpty()) {

            // If no cashier shift is open and one cannot be opened, the update is dropped without
            // creating an order.
            if (!ShiftManager.CashierShiftCheckerAndOpener.checkAndOpenNewShift()) {
                return;
            }
            Main.logger.debug("Check order numbers");
            // The new waiter thread starts only if a number is assigned in this call. On later
            // updates the number already exists, so the waiter is never started.
            setOrderNumber(basketModel, new WaitingUpdatesForOrder());
            
            Main.logger.debug("create a fake order for synch");
            if (!basketModel.isEmpty() && !GlobalData.currentClientId.isEmpty()) {
                PayBasketContext context = new PayBasketContext(basketModel);
                context.setClientCardID(GlobalData.currentClientId);
                // Every basket update sends the order again under the same number and day counter.
                paysManager.createNewOrderForProcessing(context, orderNumber, shortNumber, dayCounter);
                Main.logger.debug("Order was created");
            }
        }

    }
    
    /**
     * Create online order
     * by phone number from shopview
     * 
     * @param phoneNumber
     * @param dsi - Shop item
     * 
     * @return order number
     */
    public String createOnlineOrder(String phoneNumber, DtoShopItem dsi){
        Main.logger.debug("Perform update cart action");
        BasketModel basketModel = Models.findModel("app.basket");
        clearBasketData(basketModel);
        // No polling thread is started on this path. A number is assigned even before the basket
        // and phone checks.
        setOrderNumber(basketModel, null);

        Main.logger.debug("create a fake order for synch from shopview");
        if (!basketModel.isEmpty() && phoneNumber != null && !phoneNumber.isEmpty()) {
            
            PayBasketContext context = new PayBasketContext(basketModel);
            context.setLoyaltyPhone(phoneNumber);
            paysManager.createNewOrderForProcessing(context, orderNumber, shortNumber, dayCounter);
            
            Main.logger.debug("Order was created");
        }
        // The returned number is set even when no order record was created, for example when no
        // phone number is given.
        return orderNumber;
    }

    public class WaitingUpdatesForOrder extends Thread {

        BasketModel basket = Models.findModel("app.basket");
        ShopOrdersResponse searchResponse = null;
        /**
         * Overwritten by setOrderNumber before start so that it refers to the current order's
         * flag.
         */
        AtomicBoolean editing = isOrderEditing;
        
        @Override
        public void run() {
            // Counts rounds that returned no order status; five such rounds end polling. Rounds
            // that end in an exception are not counted.
            AtomicInteger attempt = new AtomicInteger(0);
            // Each round waits 5 seconds first. An interrupt is printed and the loop goes on, so
            // only the flag can stop it.
            while (editing.get()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException interruptedEx) {
                    interruptedEx.printStackTrace();
                }
                Main.logger.debug("Start to get updates for order");

                // The order search by short number is repeated each round until it returns a
                // response, which is then kept for all later rounds.
                if(searchResponse == null) {
                    GetShopOrdersRequest request = new GetShopOrdersRequest(paysManager.getProfileId(), new ArrayList<>(), null, shortNumber, null);
                    try {
                        searchResponse = (ShopOrdersResponse)transactionManager.sendRequest(request);
                    } catch (TransactionException txEx) {
                        Main.logger.error("Search response error {}", txEx);
                    }
                }
                
                BackgroundOperation.runBackground(new BackgroundOperation<OrderStatusResponse>() {
                    
                    @Override
                    public OrderStatusResponse run() throws Exception {
                        Main.logger.debug("Start to get updates for order. Request {}", searchResponse);
                        // Only the first order found is queried; a missing or empty result makes
                        // the round return null.
                        if (searchResponse != null && searchResponse.result != null && searchResponse.result.orders != null && !searchResponse.result.orders.isEmpty()) {
                            System.out.println("Start to get updates for order. Request continue");
                            return (OrderStatusResponse) transactionManager.sendRequest(new GetOrderStatusRequest(searchResponse.result.orders.get(0).id));

                        }
                        return null;
                    }
                    
                    @Override
                    public void success(OrderStatusResponse response) {
                        if(response == null){
                            // For example, after five rounds in which the order cannot be found
                            // (25 seconds or more), the flag is cleared and the loop ends.
                            attempt.set(attempt.get() + 1);
                            if(attempt.get() == 5){
                                editing.set(false);
                                Main.logger.debug("No order data");
                            }
                        } else {
                            Main.logger.debug("Get result with order data {}", response.result);
                            // compareTo ignores scale, so a basket total of 250.00 and a server
                            // sum of 250 count as equal and the basket is left unchanged.
                            if(basket.getTotalAmount(CurrencyManager.getMainCurrency()).compareTo(new BigDecimal(response.result.sum)) != 0){
                                basket.updateItemsFromServer(response.result.products);
                            }
                        }
                    }

                    @Override
                    public void exception(Exception e) {
                        // Errors are only logged; they do not add to the attempt count, so polling
                        // goes on.
                        Main.logger.debug("Error during getting order data");                        
                    }
                }, false);
            }
        }
    }
}
