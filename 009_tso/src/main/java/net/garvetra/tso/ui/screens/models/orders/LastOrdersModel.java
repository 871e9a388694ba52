/*
 * Backs a scrollable list of past orders: setOrders replaces the list and tells listeners the data
 * changed, and the list widget calls getTotalItems and prepareComponent to fill each row panel
 * from one order's info. Each row's labels carry the order id as their action command, so a click
 * on any of them reaches actionPerformed, which records that id as the selected order and fires a
 * state change. Listeners then read getSelectedOrder to act on the chosen order.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.dto.OrderStatus;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultScrollableModel;

public class LastOrdersModel extends DefaultScrollableModel implements ActionListener {

    private static final String LABEL_PAYMENT_STATE = "label.paymentState";
    private static final String LABEL_CAPTION_PAYMENT_STATE = "label.caption.paymentState";
    private static final String LABEL_ORDER_STATE = "label.orderState";
    private static final String LABEL_CAPTION_STATE = "label.caption.state";
    private static final String LABEL_STATE = "label.state";
    private static final String LABEL_AMOUNT = "label.amount";
    private static final String LABEL_CAPTION_AMOUNT = "label.caption.amount";
    private static final String LABEL_ORDER_ID = "label.orderId";

    /**
     * Starts empty so getTotalItems returns 0 before any orders arrive; setOrders stores the
     * passed list reference itself.
     */
    private List<OrderStatusResponse.OrderInfo> orders = new ArrayList<OrderStatusResponse.OrderInfo>();
    /**
     * Holds an order id taken from a row's action command, not a list index; it stays 0 until a
     * row is clicked.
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
        // nItem must lie in 0..getTotalItems()-1, and the component must be a composite panel
        // holding labels under the ids named by the constants above, or the lookups and casts
        // fail.
        OrderStatusResponse.OrderInfo order = orders.get(nItem);

        UiCompositePanel panel = (UiCompositePanel) component;
        UiLabel labelOrderId = (UiLabel) panel.getById(LABEL_ORDER_ID);
        UiLabel labelCaptionAmount = (UiLabel) panel.getById(LABEL_CAPTION_AMOUNT);
        UiLabel labelAmount = (UiLabel) panel.getById(LABEL_AMOUNT);
        UiLabel labelState = (UiLabel) panel.getById(LABEL_STATE);
        UiLabel labelCaptionOrderState = (UiLabel) panel.getById(LABEL_CAPTION_STATE);
        UiLabel labelOrderState = (UiLabel) panel.getById(LABEL_ORDER_STATE);
        UiLabel labelCaptionPaymentState = (UiLabel) panel.getById(LABEL_CAPTION_PAYMENT_STATE);
        UiLabel labelPaymentState = (UiLabel) panel.getById(LABEL_PAYMENT_STATE);
        UiLabel[] labels = { labelOrderId, labelCaptionAmount, labelAmount, labelState, labelCaptionOrderState, labelOrderState, labelCaptionPaymentState, labelPaymentState };

        // Tagging every label, captions included, makes any part of the row report the same order
        // id when clicked.
        for (UiLabel l : labels) {
            l.setActionCommand(Integer.toString(order.id));
            l.addActionListener(this);
        }

        // Stays empty when the device creation time is missing or fails to parse, so the caption
        // then shows the order number with no date.
        String strDate = "";
        try {
            if (order.time_create_from_device != null) {
                DateFormat dateFmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                strDate = dateFmt.format(Utils.parseServerShortDate(order.time_create_from_device));
            }
        } catch (ParseException e) {
        }
        labelOrderId.setText(TextResources.getString("captions.order.orderNoWithDate", order.order_number, strDate));

        NumberFormat currencyFormat = CurrencyManager.getPriceFormater(Utils.getCurrency(order.currency_id));
        // Shown as is when the sum is not a valid decimal; the failure is only logged and the row
        // still renders.
        String sAmount = "?";
        try {
            BigDecimal amount = new BigDecimal(order.sum);
            sAmount = currencyFormat.format(amount);
        } catch (Exception e) {
            Main.logger.warn("Piece of shit came from server: " + order.sum, e);
        }
        labelAmount.setText(sAmount);
        // The icon name comes from the payment status mapped to an order status, e.g. a constant
        // named Foo_Bar would load icon_order_foo_bar, while the text beside it is the order
        // status title.
        OrderStatus st = PaysManager.statusIdToOderStatus(order.paymentStatus.id);
        labelState.setImageIcon(UiResources.getInstance().loadImage("icon_order_" + st.name().toLowerCase()));
        labelState.setText(order.orderStatus.title);

        labelPaymentState.setText(order.paymentStatus.title);

        // Revalidates the row after its texts and icon change so the panel lays out the new
        // content.
        panel.revalidateRecursive();
    }

    /**
     * Rows keep no per-item state to refresh; all content is set in prepareComponent.
     */
    @Override
    public void updateComponentState(int nItem, UiComponent component) {
    }

    public void actionPerformed(ActionEvent e) {
        // The command is the order id written by prepareComponent, so it parses as a number for
        // clicks on these labels.
        selectedOrder = Integer.parseInt(e.getActionCommand());
        fireModelChanged(ModelChangedEvent.CHANGED_STATE);
    }
}
