/*
 * Lets a cashier look up one shop order and act on it: an identifier typed on the keypad, or a row
 * picked from a list of recent shop orders, is resolved on a background thread into an order
 * status response. processResponse turns that response into service and product lines and header
 * fields on the shared OrderContentsModel, fires one change event, and then opens a modal dialog
 * whose result either prints the order or, after several checks, opens the refund screen. The
 * nested model classes hold no data of their own; each reads the shared contents model when asked,
 * and several of them re-fire its change events so their bound labels refresh.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetOrderStatusRequest;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.dto.OrderStatus;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiPictureModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.RefundContext;
import net.garvetra.tso.ui.screens.dialogs.OrderViewDialog;

/**
 * Screen that receives keypad input as a KeyboardListener and listens to the "cashier.lastOrders"
 * model, so a click on a row in the recent-orders list starts the same lookup as a typed
 * identifier.
 */
@Deprecated
public class CheckOrderScreen extends BaseScreen<CheckOrderContext> implements KeyboardListener,
        ModelDataListener {
    /**
     * Receives every keypad character; its isPatternComplete result decides whether btnCheck is
     * enabled after each keystroke.
     */
    private UiTextField editOrderNumber;
    private UiButton btnCheck;
    /**
     * Services are resolved once, when the screen object is created, and are then reused by the
     * background operations.
     */
    private ShopManager shopManager = Main.findService(ShopManager.class);
    private CurrencyManager currencyManager = Main.findService(CurrencyManager.class);
    /**
     * Shared instance taken from MainFrame under "cashier.orderList" rather than created here; the
     * view dialog and the derived text models read the same object, so whatever processResponse
     * writes is what they show.
     */
    private OrderContentsModel orderModel;
    private PrintManager printManager = Main.findService(PrintManager.class);
    private PaysManager paysManager = Main.findService(PaysManager.class);
    private ContentManager contentManager = Main.findService(ContentManager.class);
    private TransactionManager transactionManager = Main.findService(TransactionManager.class);
    /**
     * Created once in the constructor and reused by every lookup.
     */
    private OrderViewDialog viewDialog;
    /**
     * Shows the paging caption built when the recent-orders list is refreshed.
     */
    private UiLabel labelCounts;
    private UiVScrollPanel ordersList;
    /**
     * Context from the last showScreen call; processResponse checks its short number when the
     * dialog is closed without a result.
     */
    private CheckOrderContext context;

    /**
     * Holds the order currently being inspected: the item list drawn by a scrollable panel, plus
     * the header values read by the sibling models. Only setOrderItems fires an event; the header
     * setters fire nothing, so a caller must set all of them and then fire once, as
     * processResponse does with CHANGED_STATE.
     */
    public static class OrderContentsModel extends DefaultScrollableModel {
        /**
         * Mixes service lines and product lines, and is replaced as a whole by setOrderItems; the
         * count and amount models tell the kinds apart with instanceof.
         */
        private List<OrderItem> items = new ArrayList<>();
        private ShopManager shopManager = Main.findService(ShopManager.class);
        private ContentManager contentManager = Main.findService(ContentManager.class);
        private int orderId;
        private String orderNumber;
        private String billId;
        private String orderStatusText;
        private PaysManager paysManager = Main.findService(PaysManager.class);
        private Date orderDate;
        private int statusId;
        private String paymentStatusText;
        /**
         * Stays null until setPayType is called; the pay-type name and icon models and the refund
         * check all treat null as "no known method".
         */
        public XmlPayMethod payMethod;
        private int paymentStatusId;
        /**
         * The raw server record, kept so that printOrder can fill the print fields from it.
         */
        private OrderStatusResponse.OrderInfo orderInfo;
        /**
         * Used by the refund step as the first half of the "short|full" order label.
         */
        private String shortNumber;

        public void setOrderInfo(OrderStatusResponse.OrderInfo orderInfo) {
            this.orderInfo = orderInfo;
        }

        /**
         * Payment status id 2 is the value that makes the refund control visible and that the
         * refund check requires.
         */
        public void setPaymentStatusId(int paymentStatusId) {
            this.paymentStatusId = paymentStatusId;
        }

        public void setPayType(XmlPayMethod payMethod) {
            this.payMethod = payMethod;
        }

        public void setOrderStatus(String orderStatusText) {
            this.orderStatusText = orderStatusText;
        }

        public void setPaymentStatus(String paymentStatusText) {
            this.paymentStatusText = paymentStatusText;
        }

        public void setOrderId(int orderId) {
            this.orderId = orderId;
        }

        public void setBillId(String billId) {
            this.billId = billId;
        }

        public void setOrderDate(Date date) {
            orderDate = date;
        }

        public void setStatusId(int statusId) {
            this.statusId = statusId;
        }

        public String getOrderNumber() {
            return orderNumber;
        }

        public void setOrderNumber(String orderNumber) {
            this.orderNumber = orderNumber;
        }

        @Override
        public int getTotalItems() {
            return items.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            TsoPanel panel = (TsoPanel) component;
            OrderItem item = items.get(nItem);
            if (item instanceof OrderServiceItem) {
                panel.getPanel("panel.itemsList.item.service").setVisible(true);
                panel.getPanel("panel.itemsList.item.product").setVisible(false);
                OrderServiceItem service = (OrderServiceItem) item;
                UiLabel labelIcon = (UiLabel) panel.getById("label.serviceImage");
                // The provider image is looked up by the service id converted to a string.
                labelIcon.setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers,
                        Integer.toString(service.id)));
                ((UiLabel) panel.getById("label.serviceName")).setText(service.title);
                // A formatter is built for each item because every line carries its own currency;
                // the default locale sets the symbol position and separators.
                NumberFormat mFmt = NumberFormat.getCurrencyInstance();
                mFmt.setCurrency(service.currency);
                ((UiLabel) panel.getById("label.amount")).setText(mFmt.format(service.amount));
                // Commission is the total with commission minus the plain sum, e.g. an amount of
                // 105.00 and a clear amount of 100.00 give 5.00.
                BigDecimal commission = service.amount.subtract(service.clearAmount);
                ((UiLabel) panel.getById("label.commission")).setText(TextResources.getString("captions.commission_v",
                        mFmt.format(commission)));
                // Only the first entry is shown; processResponse fills a LinkedHashMap, so this is
                // the first field in the order the server listed them.
                if (!service.fieldValues.isEmpty()) {
                    Map.Entry<String, String> e = service.fieldValues.entrySet().iterator().next();
                    ((UiLabel) panel.getById("label.fieldName")).setText(e.getKey() + ":");
                    ((UiLabel) panel.getById("label.fieldValue")).setText(e.getValue());
                } else {
                    ((UiLabel) panel.getById("label.fieldName")).setText("");
                    ((UiLabel) panel.getById("label.fieldValue")).setText("");
                }
                ((UiLabel) panel.getById("label.status")).setText(service.statusText);
            } else if (item instanceof OrderProductItem) {
                panel.getPanel("panel.itemsList.item.service").setVisible(false);
                panel.getPanel("panel.itemsList.item.product").setVisible(true);
                ((UiLabel) panel.getById("label.itemImage")).setImageIcon(shopManager.getItemPicture(
                        ((OrderProductItem) item).offerId));
                ((UiLabel) panel.getById("label.itemName")).setText(((OrderProductItem) item).name);
                ((UiLabel) panel.getById("label.itemId")).setText(((OrderProductItem) item).offerId);
                // The quantity uses an integer formatter, so it gets locale grouping but no
                // fraction digits.
                NumberFormat qFmt = NumberFormat.getIntegerInstance();
                NumberFormat mFmt = NumberFormat.getCurrencyInstance();
                mFmt.setCurrency(((OrderProductItem) item).currency);
                ((UiLabel) panel.getById("label.itemQuantity")).setText(qFmt.format(((OrderProductItem) item).quantity));
                ((UiLabel) panel.getById("label.itemPrice")).setText(mFmt.format(((OrderProductItem) item).price));
            } else {
                // Any other OrderItem subclass leaves the row empty by hiding both sub-panels.
                panel.getPanel("panel.itemsList.item.service").setVisible(false);
                panel.getPanel("panel.itemsList.item.product").setVisible(false);
            }
            // The panel is revalidated after the visibility switch so that its layout follows the
            // sub-panel that is now showing.
            panel.revalidate();
        }

        /**
         * Rows have no per-row state to update, so this method is empty.
         */
        @Override
        public void updateComponentState(int nItem, UiComponent component) {

        }

        /**
         * Replaces the list reference without copying it and fires CHANGED_DATA, which the count
         * and amount models pass on to their own listeners.
         */
        public void setOrderItems(List<OrderItem> items) {
            this.items = items;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        public void setShortNumber(String shortNumber) {
            this.shortNumber = shortNumber;
        }

        public String getShortNumber() {
            return shortNumber;
        }

        public OrderStatusResponse.OrderInfo getOrderInfo() {
            return orderInfo;
        }

        public int getPaymentStatusId() {
            return paymentStatusId;
        }

        public int getStatusId() {
            return statusId;
        }

        public List<OrderItem> getItems() {
            return items;
        }
    }

    /**
     * Builds the screen from the "screen.checkOrder" panel resource, wires the keypad and the
     * buttons, and subscribes to the recent-orders model; the shared models must already be
     * registered in MainFrame, because they are looked up here.
     */
    public CheckOrderScreen() {
        super(UiResources.getPanel("screen.checkOrder"), TsoScreen.checkOrder);
        orderModel = (OrderContentsModel) MainFrame.findModel("cashier.orderList");
        this.editOrderNumber = (UiTextField) getById("edit.orderNumber");
        ordersList = (UiVScrollPanel) getById("panel.basket.list");
        // The "pays.keypad" panel is connected with this screen as the target, so its keys reach
        // onCharacterTyped, onBackspace and onEnterPressed.
        new KeypadHelper(this, getPanel("pays.keypad"));
        this.editOrderNumber.setSelected(true);
        this.btnCheck = (UiButton) getById("btn.check");
        btnCheck.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                checkOrder();
            }
        });
        ((UiButton) getById("btn.refresh")).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                refreshOrdersList();
            }
        });
        ((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateHome();
            }
        });
        ((UiButton) getById("btn.goBack")).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        });
        ((UiButton) getById("btn.scrollUp")).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The scroll buttons move the recent-orders list, not the item list of the current
                // order.
                ordersList.scrollLess();
            }
        });
        ((UiButton) getById("btn.scrollDown")).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ordersList.scrollMore();
            }
        });
        labelCounts = (UiLabel) getById("label.counts");
        // After this registration, every CHANGED_STATE fired by the last-orders model, meaning a
        // row click, reaches modelDataChanged and starts a lookup.
        MainFrame.findModel("cashier.lastOrders").addModelDataListener(this);
        viewDialog = new OrderViewDialog();
    }

    @Override
    public void showScreen(CheckOrderContext context) {
        super.showScreen(context);
        this.context = context;
        revalidateRecursive();
        if (context.getShortNumber() != null) {
            editOrderNumber.setText(context.getShortNumber());
            checkOrder();
        } else {
            refreshOrdersList();
            btnCheck.setEnabled(false);
            MainFrame.findModel("cashier.lastOrders").fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    /**
     * Loads up to 15 recent orders for the current pay profile and configured shop in the
     * background, then updates the paging caption and the last-orders model.
     */
    private void refreshOrdersList() {
        BackgroundOperation.runBackground(new BackgroundOperation<ShopOrdersResponse>() {
            @Override
            public ShopOrdersResponse run() throws Exception {
                return transactionManager.sendRequest(new GetShopOrdersRequest(paysManager
                        .getProfileId(), Arrays.asList(config.getShop().getId()), 15));
            }

            @Override
            public void success(ShopOrdersResponse value) {
                List<OrderStatusResponse.OrderInfo> orders = new ArrayList<>();
                // A missing orders array produces an empty list rather than a null one, so
                // getTotalItems on the model still works.
                if (value.result.orders != null) {
                    for (OrderStatusResponse.OrderInfo o : value.result.orders) {
                        orders.add(o);
                    }
                }
                // Only the first page is ever shown, so the caption gets 1, the smaller of 15 and
                // the count, and the count: a count of 42 gives 1, 15, 42, and a count of 7 gives
                // 1, 7, 7.
                labelCounts.setText(TextResources.getString("captions.paging", 1, Math.min(15, value.result.count),
                        value.result.count));
                labelCounts.repaint();
                ((LastOrdersModel) MainFrame.findModel("cashier.lastOrders")).setOrders(orders);
            }

            @Override
            public void exception(Exception e) {
                // On failure the error is shown and the list keeps its previous contents.
                MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
            }
        });
    }

    @Override
    public CheckOrderContext getCurrentContext() {
        return new CheckOrderContext();
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        if (e.getWhatChanged() == ModelChangedEvent.CHANGED_STATE) {
            displayOrderDetails(Integer.toString(((LastOrdersModel) MainFrame.findModel("cashier.lastOrders"))
                    .getSelectedOrder()));
        }
    }

    @Override
    public void onBackspace() {
        if (editOrderNumber.getText().isEmpty()) {
            return;
        }
        editOrderNumber.setText(editOrderNumber.getText().substring(0, editOrderNumber.getText().length() - 1));
        btnCheck.setEnabled(editOrderNumber.isPatternComplete());
        editOrderNumber.repaint();
    }

    @Override
    public void onCharacterTyped(char ch) {
        editOrderNumber.append(ch);
        btnCheck.setEnabled(editOrderNumber.isPatternComplete());
    }

    @Override
    public void onEnterPressed() {
        if (btnCheck.isEnabled()) {
            checkOrder();
        }
    }

    /**
     * Turns a status response into model state and runs the follow-up dialog. A null response,
     * which the failure paths pass in, empties the item list and stops before any header field or
     * the dialog.
     */
    private void processResponse(OrderStatusResponse response) {
        List<OrderItem> orderItems = new ArrayList<>();
        OrderStatus st = OrderStatus.unknown;
        if (response != null) {
            for (OrderStatusResponse.Service s : response.result.services) {
                // LinkedHashMap keeps the server's field order. Keys are localized field titles,
                // so two fields that share a title collapse into one entry, and the later value
                // wins.
                HashMap<String, String> fieldValues = new LinkedHashMap<>();
                for (OrderStatusResponse.FieldValueInfo fi : s.fields) {
                    fieldValues.put(TextResources.getPaysString("field.title." + fi.template_field_id), fi.value);
                }
                // The amount is the sum with commission and the clear amount is the plain sum; the
                // line's currency comes from the server currency id.
                orderItems.add(new OrderServiceItem(s.service_out_id, TextResources
                        .getServerString(s.serviceOut.name), s.status.id, s.status.title, new BigDecimal(
                        s.sum_with_commission), new BigDecimal(s.sum), Utils.getCurrency(s.currency_id), fieldValues));
            }
            for (OrderStatusResponse.Product p : response.result.products) {
                // Product lines are always tagged with the RUB currency, whatever currency the
                // order itself has.
                orderItems.add(new OrderProductItem(p.offer_id, p.offer.name, Currency.getInstance("RUB"),
                        new BigDecimal(p.price), p.quantity.intValue()));
            }
        }
        // Items are set before the null check so that a failed lookup also clears the list the
        // user sees.
        orderModel.setOrderItems(orderItems);
        // Nothing more to show when the request failed
        if (response == null) {
            return;
        }
        orderModel.setOrderId(response.result.id);
        orderModel.setOrderNumber(response.result.order_number);
        // A missing payment-in number is stored as an empty string, so BillIdModel has text to
        // show.
        orderModel.setBillId(response.result.getPaymentInNumber() == null ? "" : response.result.getPaymentInNumber());
        try {
            // An unparseable creation time is stored as null, which OrderDateModel shows as an
            // empty string.
            orderModel.setOrderDate(Utils.parseServerShortDate(response.result.time_create_from_device));
        } catch (ParseException e) {
            orderModel.setOrderDate(null);
        }
        orderModel.setOrderStatus(response.result.orderStatus.title);
        orderModel.setStatusId(response.result.orderStatus.id);
        orderModel.setPaymentStatus(response.result.paymentStatus.title);
        orderModel.setPaymentStatusId(response.result.paymentStatus.id);
        orderModel.setPayType(paysManager.getPayMethodBySlug(response.result.service_in_slug));
        orderModel.setOrderInfo(response.result);
        // A single CHANGED_STATE is fired after every header field is set, so listeners such as
        // OrderRefundModel see the whole order at once.
        orderModel.fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        // The field is cleared and the button disabled before the modal dialog opens, so the next
        // entry starts from an empty field.
        editOrderNumber.setText("");
        editOrderNumber.repaint();
        btnCheck.setEnabled(false);

        // The dialog result picks the action: 1 prints, 2 starts a refund, and null takes the
        // branch that may return the screen to list mode.
        Integer res = viewDialog.showModal();
        if (res != null) {
            if (res == 1) {
                printOrder();
            } else if (res == 2) {
                // The refund checks run in a fixed order: cash payment method, then the status
                // pair, then an existing local order, then at least one product line. The first
                // check that fails shows its own message and stops.
                if (orderModel.payMethod == null || !orderModel.payMethod.equals(paysManager.getCashPayMethod())) {
                    MessageBox.show(TextResources.getString("captions.error"),
                            TextResources.getString("msg.cashier.refund_no_cash"), BoxButton.getBtnOk());
                    return;
                }
                // Only payment status id 2 together with order status id 3 passes; for example,
                // payment 2 with order status 4 is rejected.
                if (orderModel.paymentStatusId != 2 || orderModel.statusId != 3) {
                    MessageBox.show(TextResources.getString("captions.error"),
                            TextResources.getString("msg.cashier.refund_incorrect_status"), BoxButton.getBtnOk());
                    return;
                }
                // The local order is looked up by the full order number, not by the short number.
                if (paysManager.getLocalOrder(orderModel.orderNumber) == null) {
                    MessageBox.show(TextResources.getString("captions.error"),
                            TextResources.getString("msg.cashier.refund_not_local"), BoxButton.getBtnOk());
                    return;
                }
                // Service lines are dropped here; only product lines are passed on to the refund.
                List<OrderProductItem> l = new ArrayList<>();
                for (OrderItem i : orderModel.items) {
                    if (i instanceof OrderProductItem) {
                        l.add((OrderProductItem) i);
                    }
                }
                if (l.isEmpty()) {
                    MessageBox.show(TextResources.getString("captions.error"),
                            TextResources.getString("msg.cashier.refund_no_items"), BoxButton.getBtnOk());
                    return;
                }
                // The refund screen takes the order's product lines in the form of the orders
                // models: no variant, no tax or discount, the price as the base price.
                List<net.garvetra.tso.ui.screens.models.orders.OrderProductItem> refundItems = new ArrayList<>();
                for (OrderProductItem i : l) {
                    refundItems.add(new net.garvetra.tso.ui.screens.models.orders.OrderProductItem(i.offerId, i.name, 0,
                            i.currency, i.price, BigDecimal.valueOf(i.quantity), i.offerId, null, null, i.price));
                }
                // The refund is keyed by the order number, and its label is built as short number,
                // a pipe, then order number.
                navigator.navigateTo(TsoScreen.refundOrder, new RefundContext(orderModel.orderNumber,
                        orderModel.shortNumber + "|" + orderModel.orderNumber, orderModel.payMethod, refundItems));
            }
        } else {
            // When the screen was opened with a short number, closing the dialog resets the
            // context to an empty one and loads the recent-orders list, so the screen falls back
            // to list mode; in list mode nothing further happens.
            if (context.getShortNumber() != null) {
                context = new CheckOrderContext();
                refreshOrdersList();
            }
        }
    }

    private void checkOrder() {
        displayOrderDetails(editOrderNumber.getText());
    }

    /**
     * Chooses the lookup from the form of the whole identifier. An optional "%" followed by 10 to
     * 14 letters, digits, "+" or "/" is searched as a payment number, and the order found is then
     * fetched by id. One to nine digits are fetched directly as an order id. Anything else gets an
     * error message and no request. A ten-digit all-digit string matches the first pattern and is
     * searched.
     */
    private void displayOrderDetails(final String identifier) {
        if (identifier.matches("%?[a-zA-Z0-9\\+\\/]{10,14}")) {
            BackgroundOperation.runBackground(new BackgroundOperation<OrderStatusResponse>() {
                @Override
                public OrderStatusResponse run() throws Exception {
                    GetShopOrdersRequest request;
                    // A leading "%" is removed before the search, e.g. "%AB12cd34EF" searches for
                    // "AB12cd34EF".
                    if (identifier.startsWith("%")) {
                        request = new GetShopOrdersRequest(paysManager.getProfileId(), Arrays.asList(config.getShop().getId()), null,
                                identifier.substring(1), null);
                    } else {
                        request = new GetShopOrdersRequest(paysManager.getProfileId(), Arrays.asList(config.getShop().getId()), null,
                                identifier, null);
                    }
                    // This makes two requests in sequence; only the first order the search returns
                    // is fetched by id.
                    ShopOrdersResponse searchResponse = transactionManager.sendRequest(request);
                    // A missing result or an empty order list returns null, which success reports
                    // as not found instead of calling processResponse.
                    if (searchResponse.result == null || searchResponse.result.orders == null
                            || searchResponse.result.orders.isEmpty()) {
                        return null;
                    }
                    return transactionManager.sendRequest(new GetOrderStatusRequest(
                            searchResponse.result.orders.get(0).id));
                }

                @Override
                public void success(OrderStatusResponse response) {
                    // Shows the not-found message with the identifier and clears the field; the
                    // model keeps whatever order it held before.
                    if (response == null) {
                        MessageBox.show(TextResources.getString("captions.error"),
                                TextResources.getString("msg.cashier.order_by_payment_not_found", identifier),
                                BoxButton.getBtnOk());
                        editOrderNumber.setText("");
                        editOrderNumber.repaint();
                    } else {
                        processResponse(response);
                    }
                }

                @Override
                public void exception(Exception e) {
                    // After the error is shown, processResponse(null) empties the item list.
                    MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
                    processResponse(null);
                }
            });
        } else if (identifier.matches("\\d{1,9}")) {
            BackgroundOperation.runBackground(new BackgroundOperation<OrderStatusResponse>() {
                @Override
                public OrderStatusResponse run() throws Exception {
                    // At most nine digits always fit in an int, so this parseInt cannot overflow.
                    return transactionManager.sendRequest(new GetOrderStatusRequest(Integer
                            .parseInt(identifier)));
                }

                @Override
                public void success(OrderStatusResponse response) {
                    processResponse(response);
                }

                @Override
                public void exception(Exception e) {
                    MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
                    processResponse(null);
                }
            });
        } else {
            // Input that matches neither pattern produces an incorrect-barcode message and no
            // request.
            MessageBox.show(TextResources.getString("captions.error"),
                    TextResources.getString("msg.incorrect_barcode"), BoxButton.getBtnOk());
        }
    }

    /**
     * Prints the "order.contents" document from the order held in the model, so it depends on
     * processResponse having filled orderInfo and paymentStatusId first.
     */
    private void printOrder() {
        PosConfiguration.getInstance().getMainLocale();
        Map<String, String> fields = new HashMap<>();
        paysManager.fillOrderFields(orderModel.orderInfo, fields);
        // The payment status id is mapped to an OrderStatus, and that constant's name selects the
        // "captions.orderStatus.<name>" text for the payStatus field.
        OrderStatus st = PaysManager.statusIdToOderStatus(orderModel.paymentStatusId);
        fields.put("order.payStatus", TextResources.getString("captions.orderStatus." + st.name()));
        printManager.printDocument("order.contents", fields);
    }

    /**
     * Common base for the two kinds of line; rendering and totals branch on its subclass.
     */
    public static abstract class OrderItem {

    }

    /**
     * A service line, where amount includes commission and clearAmount is the sum without it.
     */
    public static class OrderServiceItem extends OrderItem {
        private int id;
        private String title;
        private int statusId;
        private String statusText;
        private BigDecimal amount;
        private BigDecimal clearAmount;
        private Currency currency;
        private Map<String, String> fieldValues;

        public OrderServiceItem(int id, String title, int statusId, String statusText, BigDecimal amount,
                BigDecimal clearAmount, Currency currency, Map<String, String> fieldValues) {
            this.id = id;
            this.title = title;
            this.statusId = statusId;
            this.amount = amount;
            this.clearAmount = clearAmount;
            this.currency = currency;
            this.fieldValues = fieldValues;
            this.statusText = statusText;
        }
    }

    /**
     * A product line with a unit price and an integer quantity, both in the line's own currency.
     */
    public static class OrderProductItem extends OrderItem {
        private String offerId;
        private String name;
        private Currency currency;
        private BigDecimal price;
        private int quantity;

        public OrderProductItem(String offerId, String name, Currency currency, BigDecimal price, int quantity) {
            this.offerId = offerId;
            this.name = name;
            this.price = price;
            this.quantity = quantity;
            this.currency = currency;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getName() {
            return name;
        }

        public Currency getCurrency() {
            return currency;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    /**
     * Counts product lines, not units: two products with quantities 3 and 1 show "2". It re-fires
     * any change of the contents model as CHANGED_DATA so its label refreshes.
     */
    public static class OrderProductsCountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private OrderContentsModel model;

        public OrderProductsCountModel(OrderContentsModel model) {
            this.model = model;
            model.addModelDataListener(this);
        }

        @Override
        public String getText() {
            NumberFormat fmt = NumberFormat.getIntegerInstance();
            int n = 0;
            for (OrderItem item : model.items) {
                if (item instanceof OrderProductItem) {
                    n++;
                }
            }
            return fmt.format(n);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    /**
     * Totals price times quantity of each product line, converted into the main currency, and
     * formats the result with that currency's default fraction digits. For example, 10.50 × 3 adds
     * 31.50; with no product lines the text is zero in the main currency.
     */
    public static class OrderProductsAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private OrderContentsModel model;
        private CurrencyManager currencyManager;

        public OrderProductsAmountModel(OrderContentsModel model) {
            this.model = model;
            currencyManager = Main.findService(CurrencyManager.class);
            model.addModelDataListener(this);
        }

        @Override
        public String getText() {
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            Currency main = currencyManager.getMainCurrency();
            fmt.setCurrency(main);
            fmt.setMinimumFractionDigits(main.getDefaultFractionDigits());
            BigDecimal total = BigDecimal.ZERO;
            for (OrderItem item : model.items) {
                if (item instanceof OrderProductItem) {
                    total = total.add(currencyManager.convert(((OrderProductItem) item).currency, main,
                            ((OrderProductItem) item).price.multiply(BigDecimal.valueOf(((OrderProductItem) item).quantity))));
                }
            }
            return fmt.format(total);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    /**
     * Counts service lines and re-fires every change of the contents model as CHANGED_DATA.
     */
    public static class OrderServicesCountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private OrderContentsModel model;

        public OrderServicesCountModel(OrderContentsModel model) {
            this.model = model;
            model.addModelDataListener(this);
        }

        @Override
        public String getText() {
            NumberFormat fmt = NumberFormat.getIntegerInstance();
            int n = 0;
            for (OrderItem item : model.items) {
                if (item instanceof OrderServiceItem) {
                    n++;
                }
            }
            return fmt.format(n);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    /**
     * Totals service amounts including commission, each converted into the main currency; with no
     * service lines the text is zero.
     */
    public static class OrderServicesAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private OrderContentsModel model;
        private CurrencyManager currencyManager;

        public OrderServicesAmountModel(OrderContentsModel model) {
            this.model = model;
            currencyManager = Main.findService(CurrencyManager.class);
            model.addModelDataListener(this);
        }

        @Override
        public String getText() {
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            Currency main = currencyManager.getMainCurrency();
            fmt.setCurrency(main);
            fmt.setMinimumFractionDigits(main.getDefaultFractionDigits());
            BigDecimal total = BigDecimal.ZERO;
            for (OrderItem item : model.items) {
                if (item instanceof OrderServiceItem) {
                    total = total.add(currencyManager.convert(((OrderServiceItem) item).currency, main,
                            ((OrderServiceItem) item).amount));
                }
            }
            return fmt.format(total);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    /**
     * Does not subscribe to the contents model; its text is built from orderNumber whenever
     * getText is called.
     */
    public static class OrderIdModel extends DefaultUiModel implements UiTextModel {
        private OrderContentsModel model;

        public OrderIdModel(OrderContentsModel model) {
            this.model = model;
        }

        @Override
        public String getText() {
            return TextResources.getString("captions.order.orderNo", model.orderNumber);
        }
    }

    /**
     * Returns the bill id as processResponse stored it, an empty string when the server had none.
     */
    public static class BillIdModel extends DefaultUiModel implements UiTextModel {
        private OrderContentsModel model;

        public BillIdModel(OrderContentsModel model) {
            this.model = model;
        }

        @Override
        public String getText() {
            return model.billId;
        }
    }

    public static class StatusTextModel extends DefaultUiModel implements UiTextModel {
        private OrderContentsModel model;

        public StatusTextModel(OrderContentsModel model) {
            this.model = model;
        }

        @Override
        public String getText() {
            return model.orderStatusText;
        }
    }

    public static class PaymentStatusTextModel extends DefaultUiModel implements UiTextModel {
        private OrderContentsModel model;

        public PaymentStatusTextModel(OrderContentsModel model) {
            this.model = model;
        }

        @Override
        public String getText() {
            return model.paymentStatusText;
        }
    }

    /**
     * Formats the order date with a medium date and a short time in the default locale; a null
     * date gives an empty string.
     */
    public static class OrderDateModel extends DefaultUiModel implements UiTextModel {
        private OrderContentsModel model;

        public OrderDateModel(OrderContentsModel model) {
            this.model = model;
        }

        @Override
        public String getText() {
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            return model.orderDate == null ? "" : fmt.format(model.orderDate);
        }
    }

    /**
     * Returns no picture when the pay method is unknown; otherwise it loads the pay-method image
     * keyed by the method id.
     */
    public static class OrderPayTypeIconModel extends DefaultUiModel implements UiPictureModel {
        private OrderContentsModel model;
        private ContentManager contentManager;

        public OrderPayTypeIconModel(OrderContentsModel model) {
            this.model = model;
            contentManager = Main.findService(ContentManager.class);
        }

        @Override
        public BufferedImage getPicture() {
            if (model.payMethod == null) {
                return null;
            }
            return contentManager.getContentImage(ContentManager.ContentType.payMethods,
                    Integer.toString(model.payMethod.getId()));
        }
    }

    /**
     * Falls back to the localized "unknown" caption when no pay method is set.
     */
    public static class OrderPayTypeNameModel extends DefaultUiModel implements UiTextModel {
        private OrderContentsModel model;

        public OrderPayTypeNameModel(OrderContentsModel model) {
            this.model = model;
        }

        @Override
        public String getText() {
            return model.payMethod == null ? TextResources.getString("captions.unknown") : model.payMethod.getTitle();
        }
    }

    /**
     * Backs the recent-orders list. Each row's labels carry the order id as their action command,
     * so a click stores that id and fires CHANGED_STATE, which the screen turns into a lookup.
     */
    public static class LastOrdersModel extends DefaultScrollableModel implements ActionListener {
        private List<OrderStatusResponse.OrderInfo> orders = new ArrayList<>();
        /**
         * Stays 0 until the first row click.
         */
        private int selectedOrder;

        public int getSelectedOrder() {
            return selectedOrder;
        }

        public void setOrders(List<OrderStatusResponse.OrderInfo> orders) {
            this.orders = orders;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        @Override
        public int getTotalItems() {
            return orders.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            OrderStatusResponse.OrderInfo order = orders.get(nItem);
            UiCompositePanel panel = (UiCompositePanel) component;
            UiLabel labelOrderId = (UiLabel) panel.getById("label.orderId");
            UiLabel labelCaptionAmount = (UiLabel) panel.getById("label.caption.amount");
            UiLabel labelAmount = (UiLabel) panel.getById("label.amount");
            UiLabel labelState = (UiLabel) panel.getById("label.state");
            UiLabel labelCaptionOrderState = (UiLabel) panel.getById("label.caption.state");
            UiLabel labelOrderState = (UiLabel) panel.getById("label.orderState");
            UiLabel labelCaptionPaymentState = (UiLabel) panel.getById("label.caption.paymentState");
            UiLabel labelPaymentState = (UiLabel) panel.getById("label.paymentState");
            UiLabel[] labels = { labelOrderId, labelCaptionAmount, labelAmount, labelState, labelCaptionOrderState,
                    labelOrderState, labelCaptionPaymentState, labelPaymentState };
            // Clicking any of the row's eight labels selects this row's order.
            for (UiLabel l : labels) {
                l.setActionCommand(Integer.toString(order.id));
                l.addActionListener(this);
            }

            // The date part stays empty when the creation time is missing or unparseable, and the
            // caption is still built with it.
            String strDate = "";
            try {
                if (order.time_create_from_device != null) {
                    DateFormat dateFmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    strDate = dateFmt.format(Utils.parseServerShortDate(order.time_create_from_device));
                }
            } catch (ParseException e) {
            }
            labelOrderId.setText(TextResources.getString("captions.order.orderNoWithDate", order.order_number, strDate));
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
            currencyFormat.setCurrency(Utils.getCurrency(order.currency_id));
            // "?" is shown when the sum cannot be turned into a decimal amount, and a warning with
            // the raw value is logged.
            String sAmount = "?";
            try {
                BigDecimal amount = new BigDecimal(order.sum);
                sAmount = currencyFormat.format(amount);
            } catch (Exception e) {
                Main.logger.warn("Piece of shit came from server: " + order.sum, e);
            }
            labelAmount.setText(sAmount);
            // The icon name is "icon_order_" plus the lower-cased status name, e.g.
            // OrderStatus.unknown loads "icon_order_unknown".
            OrderStatus st = PaysManager.statusIdToOderStatus(order.paymentStatus.id);
            labelState.setImageIcon(UiResources.getInstance().loadImage("icon_order_" + st.name().toLowerCase()));
            labelState.setText(order.orderStatus.title);
            labelPaymentState.setText(order.paymentStatus.title);
            panel.revalidateRecursive();
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Turns the action command set in prepareComponent back into the order id.
            selectedOrder = Integer.parseInt(e.getActionCommand());
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        }
    }

    /**
     * Shows the refund control only when the payment status id is 2; the order status that the
     * refund step also checks plays no part here.
     */
    public static class OrderRefundModel extends DefaultUiModel implements UiVisibilityModel, ModelDataListener {
        private OrderContentsModel model;

        public OrderRefundModel(OrderContentsModel m) {
            this.model = m;
            m.addModelDataListener(this);
        }

        @Override
        public boolean isVisible() {
            System.out.println(model.paymentStatusId);
            return model.paymentStatusId == 2;
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // Forwards the kind of change unchanged, so the CHANGED_STATE that processResponse
            // fires also updates the visibility.
            fireModelChanged(e.getWhatChanged());
        }
    }

    @Override
    protected boolean isBasketActive() {
        return true;
    }

    @Override
    protected boolean isSearchActive() {
        return true;
    }

    /**
     * The screen wires its own back and home buttons in the constructor.
     */
    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }
}
