/*
 * Holds one order's details and renders its product lines into cloned panels for a scrollable
 * list. The details are header fields, line items, status and payment histories, cashier, summary
 * and buyer. Every setter only stores its value except setOrderItems, which also fires a
 * data-changed event. The count, total, status-history and payment-history models listen for that
 * event, so the histories must be set before setOrderItems for those listeners to pick them up.
 * Service items take up list indexes, but their panels are left unfilled.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultScrollableModel;

public class OrderContentsModel extends DefaultScrollableModel {

	/**
	 * Ids of labels looked up inside each cloned row panel; the row layout must contain a label
	 * with each of these ids.
	 */
	protected static final String LABEL_STATUS = "label.status";
	protected static final String LABEL_TOTAL_AMOUNT = "label.total.amount";
	protected static final String LABEL_DISCOUNT = "label.discount";
	protected static final String LABEL_AMOUNT_WITHOUT_DSCNT = "label.amount.without.dscnt";
	protected static final String LABEL_TAX = "label.tax";
	protected static final String LABEL_AMOUNT = "label.amount";
	protected static final String LABEL_COUNT = "label.count";
	protected static final String LABEL_NAME = "label.name";
	protected static final String LABEL_ARTICLE = "label.article";
	private int orderId;
	public String orderNumber;
	String billId;
	String orderStatusText;
	Date orderDate;
	public int statusId;
	String paymentStatusText;
	public XmlPayMethod payMethod;
	public int paymentStatusId;
	public OrderStatusResponse.OrderInfo orderInfo;	
	protected List<OrderItem> items = new ArrayList<OrderItem>();
	private String shortNumber;
	
	private List<OrderStatusResponse.OrderStatusHistory> orderStatusHistory;
	private List<OrderStatusResponse.PaymentStatusHistory> paymentStatusHistory;
	/**
	 * Built once, when the object is created, from the main currency at that moment.
	 */
	protected NumberFormat currencyFormat = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
	private OrderStatusResponse.Cashier cashier;
	private OrderStatusResponse.Summary summary;
	private String buyer;
	
	public OrderContentsModel() {
	}
	
	public OrderContentsModel(OrderStatusResponse.OrderInfo order) {
		
	}

	@Override
	public int getTotalItems() {
		return items.size();
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		TsoPanel panel = (TsoPanel) component;
		// nItem runs from 0 to items.size() - 1, because getTotalItems reports the size of the
		// same list.
		OrderItem oi = items.get(nItem);
		// A service row keeps whatever the panel already showed; only revalidate runs for it.
		if (oi instanceof OrderServiceItem) {
			// service items are not displayed
		} else if (oi instanceof OrderProductItem) {

			UiLabel labelArticle = (UiLabel) panel.getById(LABEL_ARTICLE);
			UiLabel labelName = (UiLabel) panel.getById(LABEL_NAME);
			UiLabel labelCount = (UiLabel) panel.getById(LABEL_COUNT);
			UiLabel labelAmount = (UiLabel) panel.getById(LABEL_AMOUNT);
	        UiLabel labelTax = (UiLabel) panel.getById(LABEL_TAX);
	        UiLabel labelWithoutDiscnt = (UiLabel) panel.getById(LABEL_AMOUNT_WITHOUT_DSCNT);
	        UiLabel labelDiscount = (UiLabel) panel.getById(LABEL_DISCOUNT);
			UiLabel labelTotalAmount = (UiLabel) panel.getById(LABEL_TOTAL_AMOUNT);
			UiLabel labelStatus = (UiLabel) panel.getById(LABEL_STATUS);

			OrderProductItem item = (OrderProductItem) oi;
			labelArticle.setText(item.getArticle());
			labelName.setText(item.getName());
			labelCount.setText(""+ item.getQuantity());
			labelAmount.setText(currencyFormat.format(item.getPrice()));
			// The stored tax string is shown with a percent sign, e.g. "20" becomes "20%".
			labelTax.setText(item.getTaxRate() + "%");
			labelStatus.setText("--");
			// Example: base price 10.00 and quantity 3 give 30.00 before discount; with price 8.50
			// the line total below is 25.50.
			BigDecimal amountWithoutDiscount = item.getBasePrice().multiply(item.getQuantity());
			labelWithoutDiscnt.setText(currencyFormat.format(amountWithoutDiscount));
			BigDecimal amountSum = item.getPrice().multiply(item.getQuantity());
			labelTotalAmount.setText(currencyFormat.format(amountSum));
			// The discount string is shown as stored, not multiplied by quantity; a non-numeric
			// string makes new BigDecimal throw NumberFormatException.
			BigDecimal discountAmount = new BigDecimal(item.discountSum);
			labelDiscount.setText(currencyFormat.format(discountAmount));
		}
		panel.revalidate();
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
	}

	public void setOrderInfo(OrderStatusResponse.OrderInfo orderInfo) {
		this.orderInfo = orderInfo;
	}

	public void setPaymentStatusId(int paymentStatusId) {
		this.paymentStatusId = paymentStatusId;
	}

	public void setPayType(XmlPayMethod paymentTypeId) {
		this.payMethod = paymentTypeId;
	}

	public void setOrderStatus(String orderStatus) {
		// Status texts are translated once, here, through the server-string lookup; the raw key is
		// not kept.
		this.orderStatusText = TextResources.getServerString(orderStatus);
	}

	public void setPaymentStatus(String paymentStatus) {
		this.paymentStatusText = TextResources.getServerString(paymentStatus);
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public void setOrderDate(Date date) {
		this.orderDate = date;
	}

	public void setStatusId(int orderStatusId) {
		this.statusId = orderStatusId;		
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}
	
	public void setOrderItems(List<OrderItem> items) {
		// Stores the caller's list itself rather than a copy, then notifies listeners so that
		// dependent models recompute from it.
		this.items = items;
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	public void setShortNumber(String s) {
		this.shortNumber = s;		
	}

	public String getShortNumber() {
		return shortNumber;
	}
	
	public OrderStatusResponse.OrderInfo getOrderInfo() {
		return this.orderInfo;		
	}

	public int getPaymentStatusId() {
		return this.paymentStatusId;		
	}

	public int getStatusId() {
		return this.statusId;		
	}

	/**
	 * Returns the live list, so changes made by the caller are seen by prepareComponent and by the
	 * dependent models.
	 */
	public List<OrderItem> getItems() {			
		return items;
	}

	public List<OrderStatusResponse.OrderStatusHistory> getOrderStatusHistory() {
		return orderStatusHistory;
	}

	public void setOrderStatusHistory(List<OrderStatusResponse.OrderStatusHistory> orderStatusHistory) {
		this.orderStatusHistory = orderStatusHistory;
	}

	public List<OrderStatusResponse.PaymentStatusHistory> getPaymentStatusHistory() {
		return paymentStatusHistory;
	}

	public void setPaymentStatusHistory(List<OrderStatusResponse.PaymentStatusHistory> paymentStatusHistory) {
		this.paymentStatusHistory = paymentStatusHistory;
	}

	public void setCashier(OrderStatusResponse.Cashier cashier) {
		this.cashier = cashier;		
	}

	public OrderStatusResponse.Cashier getCashier() {
		return cashier;
	}

	public void setSummary(OrderStatusResponse.Summary summary) {
		this.summary = summary;		
	}

	public OrderStatusResponse.Summary getSummary() {
		return summary;
	}

	public void setBuyer(String clientFullName) {
		this.buyer = clientFullName;		
	}

	public String getBuyer() {
		return buyer;
	}

}
