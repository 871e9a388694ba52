/*
 * Shows one shop order, found by its short number, with its items, status history, payments,
 * buyer, seller and review, and offers print, refund and edit actions on it. showScreen clears the
 * shared orderModel and then runs requestOrderStatus in the background. That call makes two server
 * requests: a search by short number, then a status lookup by the first match's id. On success,
 * processResponse turns the response into items and fills the model through
 * buildOrderContentsModel, and fillOrderFields fills the labels. A null response or an exception
 * shows an error and navigates back. The button handlers all read orderModel, so they act on
 * whatever order was last loaded.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetOrderStatusRequest;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.dto.OrderStatus;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.OrderEditContext;
import net.garvetra.tso.ui.screens.context.OrdersViewContext;
import net.garvetra.tso.ui.screens.context.RefundContext;
import net.garvetra.tso.ui.screens.models.orders.OrderContentsModel;
import net.garvetra.tso.ui.screens.models.orders.OrderItem;
import net.garvetra.tso.ui.screens.models.orders.OrderProductItem;
import net.garvetra.tso.ui.screens.models.orders.OrderServiceItem;

@UiTsoPanel("screen.orderDetails")
public class OrderDetailsScreen extends BaseScreen<CheckOrderContext>
{
	private static final String LABEL_REVIEW_ICON = "label.review.icon";
	private static final String LABEL_REVIEW = "label.review";
	private static final String LABEL_RECEIPT = "label.receipt";
	private static final String LABEL_SELLER = "label.seller";
	private static final String LABEL_BUYER = "label.buyer";
	private static final String LABEL_CHANNEL = "label.channel";
	private static final String LABEL_DATE = "label.date";
	@UiPanelComponent(id="label.orderNumber")
    private UiLabel labelOrderNumber;
	@UiPanelComponent(id="btn_current_order")
    private UiLabel labelCurrentOrder;
    @UiPanelComponent(id="panel.itemsList")
    private BaseScrollablePanel itemsList;
    @UiPanelComponent(id="btn.print")
    private UiButton btnPrint;
    @UiPanelComponent(id="btn.refund")
    private UiButton btnRefund;
    @UiPanelComponent(id="btn.edit")
    private UiButton btnEditOrder;
    @UiPanelComponent(id="label.order.status.expand")
    private UiLabel labelStatusExpand;
    @UiPanelComponent(id="order.status.expand")
    private UiLabel btnStatusExpand;
    @UiPanelComponent(id="panel.order.status")
    private TsoPanel panelStatuses;
    @UiPanelComponent(id="label.payment.status.expand")
    private UiLabel labelPaymentExpand;
    @UiPanelComponent(id="payment.status.expand")
    private UiLabel btnPaymentExpand;
    @UiPanelComponent(id="panel.payment")
    private TsoPanel panelPayments;

	/**
	 * Services are looked up once, when the class is initialized, so the static helpers below can
	 * use them without a screen instance.
	 */
	private static PaysManager paysManager = Main.findService(PaysManager.class);
	private static PrintManager printManager = Main.findService(PrintManager.class);
	private static ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
    private static TransactionManager transactionManager = Main.findService(TransactionManager.class);

    @UiModel
    private OrderContentsModel orderModel;

    public OrderDetailsScreen() 
	{
		super(TsoScreen.checkOrder);
		// Each handler reads the orderModel field when clicked, not when registered, so it acts on
		// the order currently loaded.
		btnPrint.addActionListener(e -> printOrder(orderModel));
		btnRefund.addActionListener(e -> refundOrder(orderModel));
		btnEditOrder.addActionListener(e -> editOrder(orderModel));
		((UiLabel)getById(LABEL_RECEIPT)).addActionListener(e -> printOrder(orderModel));
		// The caption label and its toggle both flip the selection and the panel visibility. They
		// stay in step only because showScreen resets both to unselected and hidden.
		labelStatusExpand.addActionListener(e -> { btnStatusExpand.setSelected(!btnStatusExpand.isSelected());
										 panelStatuses.setVisible(!panelStatuses.isVisible()); });
		btnStatusExpand.addActionListener(e -> { btnStatusExpand.setSelected(!btnStatusExpand.isSelected());
											   panelStatuses.setVisible(!panelStatuses.isVisible()); });
		labelPaymentExpand.addActionListener(e -> { btnPaymentExpand.setSelected(!btnPaymentExpand.isSelected());
		 									 panelPayments.setVisible(!panelPayments.isVisible()); });
		btnPaymentExpand.addActionListener(e -> { btnPaymentExpand.setSelected(!btnPaymentExpand.isSelected());
			  								panelPayments.setVisible(!panelPayments.isVisible()); });
		((UiButton)getById("btn_catalog")).addActionListener(e -> navigator.navigateHome());
		((UiLabel)getById("btn_orders")).addActionListener(e -> navigator.navigateTo(TsoScreen.orders, new OrdersViewContext()));
	}
	
	/**
	 * Rebuilds the context from the loaded model, so coming back to this screen reloads the same
	 * order.
	 */
	@Override
	public CheckOrderContext getCurrentContext() 
	{
		return new CheckOrderContext(orderModel.getShortNumber(), orderModel.getOrderNumber());
	}
	
	@Override
	public void showScreen(CheckOrderContext context) 
	{
		super.showScreen(context);
		// Prefers the long number and falls back to the short one; processResponse later replaces
		// it with the server's order number.
		labelOrderNumber.setText(context.getLongNumber() != null ? context.getLongNumber() : context.getShortNumber());
		labelCurrentOrder.setText(context.getLongNumber() != null ? context.getLongNumber() : context.getShortNumber());
		((UiVScroller)getById("panel.orderContent")).setScrollPosition(0);
		// Clears every model field before loading, so the previous order's data never shows while
		// the new request runs.
		orderModel.setOrderItems(new ArrayList<>());
		orderModel.setOrderId(0);
		orderModel.setOrderNumber("");
		orderModel.setShortNumber(context.getShortNumber());
		orderModel.setBillId("");
		orderModel.setOrderDate(null);
		orderModel.setOrderStatus("");
		orderModel.setStatusId(0);
		orderModel.setPaymentStatus("");
		orderModel.setPaymentStatusId(0);
		orderModel.setBuyer(null);
		orderModel.setCashier(null);
		orderModel.setPaymentStatusHistory(null);
		orderModel.setOrderStatusHistory(null);
		orderModel.setPayType(null);
		orderModel.setOrderInfo(null);
		orderModel.fireModelChanged(ModelChangedEvent.CHANGED_STATE);
		btnStatusExpand.setSelected(false);
		panelStatuses.setVisible(false);
		btnPaymentExpand.setSelected(false);
		panelPayments.setVisible(false);

		// The server lookup runs through BackgroundOperation. The result is handled in success,
		// including a null result for "not found", and any thrown error is handled in exception.
		BackgroundOperation.runBackground(new BackgroundOperation<OrderStatusResponse>() {
			@Override
			public OrderStatusResponse run() throws Exception 
			{
				return requestOrderStatus(context.getShortNumber());
			}

			@Override
			public void success(OrderStatusResponse response) 
			{
				// Null means the search by short number found no order, so the screen leaves after
				// the message.
				if (response == null)
				{
					MessageBox.show(TextResources.getString("captions.error"), 
							TextResources.getString("msg.cashier.order_by_payment_not_found", context.getShortNumber()), BoxButton.getBtnOk());
					navigator.navigateBack();
				}
				else 
				{
					processResponse(response);
					fillOrderFields(response);
					if(orderModel != null && orderModel.orderInfo != null) {
					}
				}
			}
			
			@Override
			public void exception(Exception e) 
			{
				MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
				navigator.navigateBack();
			}
		});
		
		// Runs on every showScreen call, so the edit button is hidden each time an order is shown.
		btnEditOrder.setVisible(false);
	}

	/**
	 * Searches with the current profile id, an empty list and nulls as the other filters, and the
	 * short number. It takes the first order found and sends a second request for that order's
	 * status. Returns null when the search result, its order list, or the list's contents are
	 * missing or empty.
	 */
	public static OrderStatusResponse requestOrderStatus(String shortNumber) throws TransactionException 
	{
		GetShopOrdersRequest request = new GetShopOrdersRequest(paysManager.getProfileId(), 
				new ArrayList<>(), null, shortNumber, null);
		ShopOrdersResponse searchResponse = (ShopOrdersResponse) transactionManager.sendRequest(request);
		if ((searchResponse.result != null) && (searchResponse.result.orders != null) && (!searchResponse.result.orders.isEmpty()))
			return (OrderStatusResponse) transactionManager.sendRequest(new GetOrderStatusRequest(searchResponse.result.orders.get(0).id));
		else 
			return null;
	}

	/**
	 * Fills the header labels directly from the response rather than from the model.
	 */
	private void fillOrderFields(OrderStatusResponse response)
	{		
		UiLabel labelDate = (UiLabel) getById(LABEL_DATE);
		labelDate.setText(Utils.formattedShortDate(response.result.time_create_from_device));
		UiLabel labelChannel = (UiLabel) getById(LABEL_CHANNEL);
		// Order numbers starting with "A" show the offline caption. Any other number, or a null
		// one, shows online.
		if (response.result.order_number != null && response.result.order_number.startsWith("A")) {			
			labelChannel.setText(TextResources.getString("captions.offline"));
		}
		else {
			labelChannel.setText(TextResources.getString("captions.online"));
		}
		UiLabel labelBuyer = (UiLabel) getById(LABEL_BUYER);
		labelBuyer.setText(response.result.clientFullName);
		UiLabel labelSeller = (UiLabel) getById(LABEL_SELLER);
		if(response.result.cashier != null) {
			labelSeller.setText(response.result.cashier.getFullName());
		}
		else{
			labelSeller.setText("");
		}
		
		UiLabel labelReceipt = (UiLabel) getById(LABEL_RECEIPT);
		labelReceipt.setText(response.result.short_number);

		UiLabel labelReview =  (UiLabel) getById(LABEL_REVIEW);
		UiLabel labelIconReview = (UiLabel) getById(LABEL_REVIEW_ICON);
		// Only the first review is shown. Ratings 1, 2 and 3 pick the good, not-bad and bad icons.
		// Any other rating hides the icon but still shows the review text.
		if (response.result.reviews != null && response.result.reviews.length > 0) {
			labelIconReview.setVisible(true);
			labelReview.setText(response.result.reviews[0].review);			
			switch (response.result.reviews[0].rating_id) {
			case 1:				
				labelIconReview.setImageIcon(UiResources.getInstance().loadImage3("icon_review_good")[0]);				
				break;
			case 2: 				
				labelIconReview.setImageIcon(UiResources.getInstance().loadImage3("icon_review_notbad")[0]);				
				break;
			case 3: 				
				labelIconReview.setImageIcon(UiResources.getInstance().loadImage3("icon_review_bad")[0]);
				break;
			default:				
				labelIconReview.setVisible(false);
				break;
			}
			labelReview.setVisible(true);
			labelReview.repaint();
		}
		else {
			labelReview.setVisible(false);
			labelIconReview.setVisible(false);
			labelReview.repaint();
		}				
	}
	
	/**
	 * Builds the item list from the response and then hands it to buildOrderContentsModel.
	 * Services are listed before products.
	 */
	private void processResponse(OrderStatusResponse response) 
	{
		List<OrderItem> orderItems = new ArrayList<>();
		if (response != null)
		{
			for (OrderStatusResponse.Service s: response.result.services)
			{
				// A LinkedHashMap keeps the server's field order for display. Two fields whose
				// localized titles match collapse into one entry, the later value winning.
				HashMap<String, String> fieldValues = new LinkedHashMap<>();
				for (OrderStatusResponse.FieldValueInfo fi: s.fields)
					fieldValues.put(TextResources.getPaysString("field.title." + fi.template_field_id), fi.value);
				orderItems.add(new OrderServiceItem(s.service_out_id, 
						TextResources.getServerString(s.serviceOut.name), s.status.id, 
						s.status.title, new BigDecimal(s.sum_with_commission), 
						new BigDecimal(s.sum), Utils.getCurrency(s.currency_id), fieldValues));
			}
			// The product-and-discount list is used when present; otherwise the plain product list
			// is used.
			List<OrderStatusResponse.Product> products = 
					(response.result.productsAndDiscount != null)?(response.result.productsAndDiscount):(response.result.products);
			if (products != null)
			{
				for (OrderStatusResponse.Product p: products)
				{
					BigDecimal basePrice = null;
					
					// A product with a modifier option takes its base price from the locally known
					// SKU for that option. If the offer's variant map has no such option,
					// basePrice stays null. Products without a modifier use the server's
					// base_price.
					if (p.modifier_option_id != 0) {
						Map<Integer, DtoShopItemSku> skus = ShopItemSkusManager.getAllVariantsMap(p.offer_id);
						if (skus.containsKey(p.modifier_option_id)) {
							DtoShopItemSku sku = skus.get(p.modifier_option_id);
							basePrice = sku.getPrice();
						}
					}
					else {
						basePrice = new BigDecimal(p.base_price);
					}
					
					// Product currency is fixed to RUB, while service items take their currency
					// from currency_id.
					orderItems.add(new OrderProductItem(p.offer_id, p.offer.name, p.modifier_option_id, 
							Currency.getInstance("RUB"), new BigDecimal(p.price), p.quantity, 
							p.offer_id, p.tax_rate, p.discount_sum, basePrice));
				}
			}
		}
		buildOrderContentsModel(orderModel, response, orderItems);
		labelOrderNumber.setText(response.result.order_number);
		labelOrderNumber.repaint();
	}

	/**
	 * Copies the response into the model in two stages. The first event (CHANGED_STATE) fires
	 * after items, numbers, date, statuses, pay type and info are set. The second (CHANGED_DATA)
	 * fires after histories, cashier, summary and buyer are set. Listeners of the first event
	 * therefore still see the history fields as cleared by showScreen.
	 */
	public static void buildOrderContentsModel(OrderContentsModel orderModel, OrderStatusResponse response, List<OrderItem> orderItems)
	{
		orderModel.setOrderItems(orderItems);
		orderModel.setOrderId(response.result.id);
		orderModel.setOrderNumber(response.result.order_number);
		// A missing payment-in number is stored as an empty string, matching the reset value.
		orderModel.setBillId(response.result.getPaymentInNumber() == null? "": response.result.getPaymentInNumber());
		try {
			// An unparseable creation time leaves the date null instead of failing the whole load.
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
		orderModel.fireModelChanged(ModelChangedEvent.CHANGED_STATE);
		orderModel.setOrderStatusHistory(response.result.orderStatusHistory);
		orderModel.setPaymentStatusHistory(response.result.paymentStatusHistory);
		orderModel.setCashier(response.result.cashier);
		orderModel.setSummary(response.result.summary);
		orderModel.setBuyer(response.result.clientFullName);
		orderModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}
	
	/**
	 * This screen hides the back/home, basket and search controls.
	 */
	@Override
	protected boolean isBackAndHomeExists() 
	{
		return false;
	}
	
	@Override
	protected boolean isBasketActive() 
	{
		return false;
	}
	
	@Override
	protected boolean isSearchActive() 
	{
		return false;
	}

	/**
	 * Passes the short and full order numbers, so the edit screen can look the order up again.
	 */
	public void editOrder(OrderContentsModel orderModel) 
	{
		navigator.navigateTo(TsoScreen.orderEdit, 
				new OrderEditContext(orderModel.getShortNumber(), orderModel.orderNumber));
	}

	/**
	 * The print fields come from paysManager for the loaded order info. The pay-status field is
	 * then added from the payment status id, mapped to an OrderStatus and localized by that
	 * status's name.
	 */
	public static void printOrder(OrderContentsModel orderModel)
	{
		Map<String, String> fields = new HashMap<>();
		paysManager.fillOrderFields(orderModel.getOrderInfo(), fields);
		OrderStatus st = PaysManager.statusIdToOderStatus(orderModel.getPaymentStatusId());
		fields.put("order.payStatus", TextResources.getString("captions.orderStatus." + st.name()));
		printManager.printDocument("order.contents", fields);
	}
	
	/**
	 * The refund is allowed only after four checks, each of which shows its own message and stops
	 * if it fails. The order must be paid by the cash method. Its payment status id must be 2 and
	 * its order status id must be 3. The order must exist locally. It must have at least one
	 * product item. For example, a cash order with payment status 2 but order status 1 stops at
	 * the second check.
	 */
	public static void refundOrder(OrderContentsModel orderModel)
	{
		if (orderModel.payMethod == null || !orderModel.payMethod.equals(paysManager.getCashPayMethod()))
		{
			MessageBox.show(TextResources.getString("captions.error"), 
					TextResources.getString("msg.cashier.refund_no_cash"), BoxButton.getBtnOk());
			return;
		}
		if ((orderModel.getPaymentStatusId() != 2) || ((orderModel.getStatusId() != 3)))
		{
			MessageBox.show(TextResources.getString("captions.error"), 
					TextResources.getString("msg.cashier.refund_incorrect_status"), BoxButton.getBtnOk());
			return;
		}
		
		if (paysManager.getLocalOrder(orderModel.getOrderNumber()) == null)
		{
			MessageBox.show(TextResources.getString("captions.error"), 
					TextResources.getString("msg.cashier.refund_not_local"), BoxButton.getBtnOk());
			return;
		}			

		// Only product items can be refunded; service items are left out.
		List<OrderProductItem> l = new ArrayList<>();
		for (OrderItem i: orderModel.getItems())
			if (i instanceof OrderProductItem)
				l.add((OrderProductItem) i);

		if (l.isEmpty())
		{
			MessageBox.show(TextResources.getString("captions.error"), 
					TextResources.getString("msg.cashier.refund_no_items"), BoxButton.getBtnOk());
			return;
		}			
				
		// The second context value joins the short and full numbers with "|"; for example, short
		// number "15" and order number "X9" give "15|X9".
		navigator.navigateTo(TsoScreen.refundOrder, new RefundContext(orderModel.getOrderNumber(), orderModel.getShortNumber() + "|" + orderModel.getOrderNumber(), orderModel.payMethod, l));
	}
}
