/*
 * Carries the data a refund screen works from: an order id, its full order number, the pay method
 * and the product items. All are set once through the constructor and read back through getters,
 * with no setters.
 */
package net.garvetra.tso.ui.screens.context;

import java.util.List;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.ui.screens.models.orders.OrderProductItem;

public class RefundContext implements ScreenContext {

    private String orderId;
    private String fullOrderNumber;
    private XmlPayMethod payMethod;
    private List<OrderProductItem> items;

    /**
     * The no-argument constructor leaves every field null.
     */
    public RefundContext() {
        
    }
    
    public RefundContext(String orderId, String fullOrderNumber, XmlPayMethod payMethod, List<OrderProductItem> items) {
        this.orderId = orderId;
        this.fullOrderNumber = fullOrderNumber;
        this.payMethod = payMethod;
        this.items = items;
    }

    public String getOrderId() {
        return orderId;
    }

    public XmlPayMethod getPayMethod() {
        return payMethod;
    }

    public List<OrderProductItem> getItems() {
        return items;
    }

    public String getFullOrderNumber() {
        return fullOrderNumber;
    }
    
}
