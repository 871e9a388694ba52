/*
 * Carries what a refund screen needs: the order id, the payment method used and the order's
 * product items. The no-argument constructor leaves all three null, so readers must check for
 * null, and the list passed in is kept, not copied.
 */
package net.garvetra.tso.ui.screens.context;

import java.util.List;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.ui.screens.CheckOrderScreen;

public class RefundContext implements ScreenContext {
    private String orderId;
    private XmlPayMethod payMethod;
    private List<CheckOrderScreen.OrderProductItem> items;

    public RefundContext() {
    }

    public RefundContext(String orderId,
                         XmlPayMethod payMethod,
                         List<CheckOrderScreen.OrderProductItem> items) {
        this.orderId = orderId;
        this.payMethod = payMethod;
        this.items = items;
    }

    public String getOrderId() {
        return orderId;
    }

    public XmlPayMethod getPayMethod() {
        return payMethod;
    }

    public List<CheckOrderScreen.OrderProductItem> getItems() {
        return items;
    }
}
