/*
 * Extends the refund context with the order info of the order being refunded by card; the order
 * id, number, pay method and item list go to the parent constructor, and getOriginalOrder returns
 * the extra object as stored.
 */
package net.garvetra.tso.ui.screens.context;

import java.util.List;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.ui.screens.models.orders.OrderProductItem;

public class RefundCardContext extends RefundContext {

	private SyncOrdersRequest.OrderInfo originalOrder;
	public RefundCardContext(String orderId, String orderNumber, XmlPayMethod selectedMethod, List<OrderProductItem> items, SyncOrdersRequest.OrderInfo originalOrder) {
		super(orderId, orderNumber, selectedMethod, items);
		this.originalOrder = originalOrder;
	}

	public SyncOrdersRequest.OrderInfo getOriginalOrder() {
		return originalOrder;
	}

}
