/*
 * Shows one shop order, looked up by its short number, and lets the cashier print it or start a
 * refund. Each time the screen is shown, the shared order model is cleared. A background task then
 * searches the shop's orders by short number and fetches the status of the first match.
 * processResponse fills the model with service and product items, statuses and the pay method. The
 * print and refund actions only read that model, so they reflect whatever the last completed load
 * put there. If the order is not found or the load fails, a message is shown and the screen
 * navigates back.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetOrderStatusRequest;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.dto.OrderStatus;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.RefundContext;

@UiTsoPanel("screen.orderDetails")
public class OrderDetailsScreen extends BaseScreen<CheckOrderContext> {

    @UiPanelComponent(id="crumbs.leftArrow")
    private UiLabel labelBackArrow;
    @UiPanelComponent(id="crumbs.back")
    private UiLabel labelBack;
    @UiPanelComponent(id="label.orderNumber")
    private UiLabel labelOrderNumber;

    @UiPanelComponent(id="btn.scrollUp")
    private UiButton btnScrollUp;
    @UiPanelComponent(id="btn.scrollDown")
    private UiButton btnScrollDown;
    @UiPanelComponent(id="panel.itemsList")
    private BaseScrollablePanel itemsList;

    @UiPanelComponent(id="btn.print")
    private UiButton btnPrint;
    @UiPanelComponent(id="btn.refund")
    private UiButton btnRefund;

    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private PrintManager printManager;
    @UiAutowire
    private TransactionManager transactionManager;

    /**
     * Filled by showScreen and processResponse and read by getCurrentContext, printOrder and
     * refundOrder; until a load finishes it holds the blank values set in showScreen.
     */
    @UiModel
    private CheckOrderScreen.OrderContentsModel orderModel;


    /**
     * The injected components are used directly in the body, so they must already be set when the
     * superclass constructor returns; otherwise the addActionListener calls would fail with a null
     * reference.
     */
    public OrderDetailsScreen() {
        super(TsoScreen.checkOrder);

        // One listener instance is shared by the arrow and the text label, so clicking either one
        // performs the same back navigation.
        ActionListener actionBack = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        };
        labelBackArrow.addActionListener(actionBack);
        labelBack.addActionListener(actionBack);

        btnScrollUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                itemsList.scrollLess();
            }
        });
        btnScrollDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                itemsList.scrollMore();
            }
        });

        btnPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printOrder();
            }
        });
        btnRefund.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refundOrder();
            }
        });
    }


    /**
     * Built from the model rather than the context that was shown, so before the load completes
     * the long number is the empty string that showScreen set.
     */
    @Override
    public CheckOrderContext getCurrentContext() {
        return new CheckOrderContext(orderModel.getShortNumber(), orderModel.getOrderNumber());
    }

    @Override
    public void showScreen(final CheckOrderContext context) {
        super.showScreen(context);

        // Prefers the long number and falls back to the short one; processResponse later replaces
        // this text with the server's order number.
        labelOrderNumber.setText(context.getLongNumber() != null? context.getLongNumber() : context.getShortNumber());
        // Every field is reset before the request is sent, so an order loaded on an earlier visit
        // is not shown while the new one is still loading.
        orderModel.setOrderItems(new ArrayList<CheckOrderScreen.OrderItem>());
        orderModel.setOrderId(0);
        orderModel.setOrderNumber("");
        orderModel.setShortNumber(context.getShortNumber());
        orderModel.setBillId("");
        orderModel.setOrderDate(null);
        orderModel.setOrderStatus("");
        orderModel.setStatusId(0);
        orderModel.setPaymentStatus("");
        orderModel.setPaymentStatusId(0);
        orderModel.setPayType(null);
        orderModel.setOrderInfo(null);
        orderModel.fireModelChanged(2);

        BackgroundOperation.runBackground(new BackgroundOperation<OrderStatusResponse>() {
            public OrderStatusResponse run() throws Exception {
                // Only the short number is given as a search term; the other filter arguments are
                // passed as null.
                GetShopOrdersRequest request = new GetShopOrdersRequest(paysManager.getProfileId(), config.getShop().getId(), null, context.getShortNumber(), null);
                ShopOrdersResponse searchResponse = (ShopOrdersResponse) transactionManager.sendRequest(request);
                // A missing result, a missing list or an empty list all return null, which success
                // reports as "order not found".
                if (searchResponse.result == null || searchResponse.result.orders == null || searchResponse.result.orders.isEmpty()) {
                    return null;
                }
                else {
                    // When several orders match, only the first one in the returned list is used;
                    // its id drives the second request.
                    return (OrderStatusResponse) transactionManager.sendRequest(new GetOrderStatusRequest(searchResponse.result.orders.get(0).id));
                }
            }

            public void success(OrderStatusResponse response) {
                if (response == null) {
                    MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.order_by_payment_not_found", context.getShortNumber()), BoxButton.ok);
                    navigator.navigateBack();
                }
                else {
                    processResponse(response);
                }
            }

            public void exception(Exception e) {
                MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
                navigator.navigateBack();
            }
        });
    }


    /**
     * Services are added first and products after them, each in server order, so the item list
     * keeps that sequence.
     */
    private void processResponse(OrderStatusResponse response) {
        List<CheckOrderScreen.OrderItem> orderItems = new ArrayList<CheckOrderScreen.OrderItem>();
        OrderStatus st = OrderStatus.unknown;
        if (response != null) {
            for (OrderStatusResponse.Service s: response.result.services) {
                // The map keeps fields in the order the server lists them. Keys are localized
                // titles, so two fields whose titles resolve to the same text collapse into one
                // entry, with the later value kept.
                HashMap<String, String> fieldValues = new LinkedHashMap<>();
                for (OrderStatusResponse.FieldValueInfo fi : s.fields) {
                    fieldValues.put(TextResources.getPaysString("field.title." + fi.template_field_id), fi.value);
                }
                orderItems.add(new CheckOrderScreen.OrderServiceItem(s.service_out_id, TextResources.getServerString(s.serviceOut.name),
                        s.status.id, s.status.title,
                        new BigDecimal(s.sum_with_commission),
                        new BigDecimal(s.sum),
                        Utils.getCurrency(s.currency_id),
                        fieldValues));
            }
            for (OrderStatusResponse.Product p: response.result.products) {
                orderItems.add(new CheckOrderScreen.OrderProductItem(p.offer_id, p.offer.name,
                        Currency.getInstance("RUB"),
                        new BigDecimal(p.price),
                        p.quantity));
            }
        }

        orderModel.setOrderItems(orderItems);
        orderModel.setOrderId(response.result.id);
        orderModel.setOrderNumber(response.result.order_number);
        // A missing payment-in number is stored as an empty string, matching the reset value in
        // showScreen.
        orderModel.setBillId(response.result.getPaymentInNumber() == null ? "" : response.result.getPaymentInNumber());
        try {
            // If the server date cannot be parsed, the date is left null instead of aborting the
            // whole update.
            orderModel.setOrderDate(Utils.parseServerShortDate(response.result.time_create_from_device));
        }
        catch (ParseException e) {
            orderModel.setOrderDate(null);
        }
        orderModel.setOrderStatus(response.result.orderStatus.title);
        orderModel.setStatusId(response.result.orderStatus.id);
        orderModel.setPaymentStatus(response.result.paymentStatus.title);
        orderModel.setPaymentStatusId(response.result.paymentStatus.id);
        // The pay method is resolved from the server's slug; refundOrder later compares the
        // model's pay method against the cash method.
        orderModel.setPayType(paysManager.getPayMethodBySlug(response.result.service_in_slug));
        orderModel.setOrderInfo(response.result);
        orderModel.fireModelChanged(2);

        labelOrderNumber.setText(response.result.order_number);
        labelOrderNumber.repaint();
    }


    /**
     * Builds the print fields from the stored order info, then adds order.payStatus. That value is
     * the localized caption for the OrderStatus name mapped from the payment status id. For
     * example, a status named X prints the text of captions.orderStatus.X.
     */
    private void printOrder() {
        Map<String, String> fields = new HashMap<>();
        paysManager.fillOrderFields(orderModel.getOrderInfo(), fields);
        OrderStatus st = PaysManager.statusIdToOderStatus(orderModel.getPaymentStatusId());
        fields.put("order.payStatus", TextResources.getString("captions.orderStatus." + st.name()));
        printManager.printDocument("order.contents", fields);
    }

    /**
     * The checks run in a fixed order, and the first one that fails shows its own message. First
     * the pay method must be cash. Then the payment status id must be exactly 2 and the order
     * status id exactly 3. Then the order must exist locally. Finally it must contain at least one
     * product. For example, a non-cash order gets refund_no_cash even if its statuses match.
     */
    private void refundOrder() {
        if (!orderModel.payMethod.equals(paysManager.getCashPayMethod())) {
            MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.refund_no_cash"), BoxButton.ok);
        }
        else if (orderModel.getPaymentStatusId() == 2 && orderModel.getStatusId() == 3) {
            if (paysManager.getLocalOrder(orderModel.getOrderNumber()) == null) {
                MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.refund_not_local"), BoxButton.ok);
            }
            else {
                // Only product items go into the refund; service items are skipped, so an order
                // made up only of services reaches the refund_no_items message.
                List<CheckOrderScreen.OrderProductItem> l = new ArrayList<>(); for (CheckOrderScreen.OrderItem i: orderModel.getItems()) {if (i instanceof CheckOrderScreen.OrderProductItem) {l.add((CheckOrderScreen.OrderProductItem) i);}};
                if (l.isEmpty()) {
                    MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.refund_no_items"), BoxButton.ok);
                }
                else {
                    // Passes the order number, pay method and product items on to the refund
                    // screen.
                    navigator.navigateTo(TsoScreen.refundOrder, new RefundContext(orderModel.getOrderNumber(), orderModel.payMethod, l));
                }
            }
        }
        else {
            MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.refund_incorrect_status"), BoxButton.ok);
        }
    }
}
