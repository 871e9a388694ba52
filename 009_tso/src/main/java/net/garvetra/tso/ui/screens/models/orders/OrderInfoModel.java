/*
 * Holds one order as shown in an order list: its numbers, amount, status ids, translated status
 * titles, creation date, sync flag, rating, client and raw server order. Most fields are public
 * and read directly. contents starts as null, and client starts as an empty Client object, so
 * getClient returns non-null until setClient replaces it.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.math.BigDecimal;
import java.util.Date;

import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;

public class OrderInfoModel {
	public String orderNumber;
	public String shortNumber;
	public BigDecimal amount;
	public int orderOrderStatusId;
	public String orderStatusTitle;
	public int orderPayStatusId;
	public String paymentStatusTitle;
	public Date creationDate;
	public boolean synced;
	/**
	 * Set only through setClientId; it is not taken from the client object.
	 */
	private int clientId;
	public int ratingId;
	public OrderStatusResponse.Client client = new OrderStatusResponse.Client();
	public OrderStatusResponse.OrderInfo order;
	public OrderContentsModel contents = null;
	
	public OrderInfoModel(OrderStatusResponse.OrderInfo orderInfo, String number, String shortNumber, BigDecimal amount, 
			String orderStatusTitle, int orderStatusId, String paymentStatusTitle, int paymentStatusId, Date creationDate, boolean syncedb) { 
		        this.order = orderInfo;
				this.orderNumber = number;
				this.shortNumber = shortNumber;
				this.amount = amount;
				// The titles are translated once, at construction; the keys passed in are not
				// kept.
				this.orderStatusTitle = TextResources.getServerString(orderStatusTitle);
				this.paymentStatusTitle = TextResources.getServerString(paymentStatusTitle);
				this.creationDate = creationDate;
				this.synced = syncedb;
				this.orderOrderStatusId = orderStatusId;
				this.orderPayStatusId = paymentStatusId;
			}
	
	public OrderInfoModel(OrderStatusResponse.OrderInfo orderInfo, String number, String shortNumber, BigDecimal amount, 
			String orderStatusTitle, int orderStatusId, String paymentStatusTitle, int paymentStatusId, Date creationDate, boolean syncedb, int rate_id) {
		// Delegates all shared fields, then adds the rating; with the shorter constructor ratingId
		// stays 0.
		this(orderInfo, number, shortNumber, amount, orderStatusTitle, orderStatusId, paymentStatusTitle, paymentStatusId, creationDate, syncedb);
		this.ratingId = rate_id;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public OrderStatusResponse.Client getClient() {
		return client;
	}

	public void setClient(OrderStatusResponse.Client client) {
		this.client = client;
	}

	public OrderStatusResponse.OrderInfo getOrder() {
		return order;
	}

	public void setOrder(OrderStatusResponse.OrderInfo order) {
		this.order = order;
	}
	

}
