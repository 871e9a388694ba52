/*
 * Loads one existing order by its short number, lets the cashier adjust its product rows, and then
 * sends the edited order to payment through the shared basket. showScreen clears the contents
 * model and requests the order status in the background, and processResponse turns the reply into
 * service and product items and sets the baseline sum. A chain of listeners carries total changes
 * to the screen: the total amount model feeds ProcessAmountModel, which feeds ProcessTextModel, so
 * one total change refreshes both the difference and its caption. doPay and doSave read orderInfo,
 * which is set only after a non-null response has been processed. refundOrder and doRefund record
 * a refund for a locally stored order and print a plain or fiscal receipt for it.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.OrderEditContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.orders.OrderContentsModel;
import net.garvetra.tso.ui.screens.models.orders.OrderDetailsCountModel;
import net.garvetra.tso.ui.screens.models.orders.OrderDetailsDiscountModel;
import net.garvetra.tso.ui.screens.models.orders.OrderDetailsTotalAmountModel;
import net.garvetra.tso.ui.screens.models.orders.OrderItem;
import net.garvetra.tso.ui.screens.models.orders.OrderProductItem;
import net.garvetra.tso.ui.screens.models.orders.OrderServiceItem;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

/**
 * The constructor calls orderModel right after super(...) returns, so the models and components
 * annotated below must already be filled in by that point.
 */
@UiTsoPanel("screen.orderEdit")
public class OrderEditScreen extends BaseScreen<OrderEditContext> implements KeyboardListener {
	
	@UiModel
	private OrderEditContentsModel orderModel;
	
	@UiModel
	private ProcessTextModel processTextModel;

	@UiModel
	private ProcessAmountModel processAmountModel;
	
	@UiModel
	private BasketModel basket;
	
	/**
	 * Null until processResponse handles a non-null response; doPay and doSave dereference it
	 * without a check.
	 */
	private OrderStatusResponse.OrderInfo orderInfo;
	
	@UiPanelComponent(id="label.orderNumber")
	private UiLabel labelOrderNumber;
	
	@UiPanelComponent(id="panel.itemsList")
	private BaseScrollablePanel itemsList;
	
	@UiAutowire
	private PrintManager printManager;
	
	@UiAutowire
	private ShopManager shopManager;
	
	@UiPanelComponent (id = "btn.save")
	private UiButton btnSave;
	
	@UiPanelComponent (id = "btn.pay")
	private UiButton btnPay;
	
	
	/**
	 * Static, so it is looked up once for the class and shared by every instance.
	 */
	private static PaysManager paysManager = Main.findService(PaysManager.class);

	public OrderEditScreen() {
		
		super(TsoScreen.orderEdit);
		// Links the contents model back to this screen so the model can reach it from its rows.
		orderModel.setListener(this);
		
		((UiLabel)getById("btn_orders")).addActionListener(e-> navigator.navigateBack());
		((UiLabel)getById("btn_order_details")).addActionListener(e-> navigator.navigateBack());
		btnPay.addActionListener(e -> doPay());
		btnSave.addActionListener(e -> doSave());
		
		
	}

	@Override
	public void showScreen(OrderEditContext context) {
		super.showScreen(context);
		// Shows the long number when there is one, otherwise the short number; processResponse
		// later replaces this with the server's order_number.
		labelOrderNumber.setText(context.getLongNumber()!=null ? context.getLongNumber() : context.getShortNumber());
		((UiVScroller)getById("panel.orderContent")).setScrollPosition(0);
		
		// Clears everything left from the previously shown order so nothing stale is visible while
		// the request runs; only the short number is kept, because it is the lookup key.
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
		
		// A null reply means no order matches the short number, so the screen shows a message and
		// goes back; any exception also navigates back after showing the error.
		BackgroundOperation.runBackground(new BackgroundOperation<OrderStatusResponse>(){

			@Override
			public OrderStatusResponse run() throws Exception {
				return OrderDetailsScreen.requestOrderStatus(context.getShortNumber());
			}

			@Override
			public void success(OrderStatusResponse response) {
				if(response == null){
					MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.order_by_payment_not_found", context.getShortNumber()), BoxButton.getBtnOk());
					navigator.navigateBack();
				}else{
					processResponse(response);
				}
			}

			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
				navigator.navigateBack();
			}	
		});
	
		
	}
	
	private void doSave() {
		System.out.println("save changes into the order");	
		List<OrderStatusResponse.Product> products = orderInfo.products;
		// Falls back to productsAndDiscount when products is null, the opposite preference to
		// processResponse.
		if(products == null)
		    products = orderInfo.productsAndDiscount;
		
		basket.clear();
	}

	/**
	 * Оплата заказа
	 */
	private void doPay() {
		
		System.out.println("pay the order");	
		List<OrderStatusResponse.Product> products = orderInfo.products;
		if(products == null)
		    products = orderInfo.productsAndDiscount;

		// The basket is emptied first so the payment covers only this order's items.
		basket.clear();
		
		// The total comes from the edited rows, not from the server copy: each service adds its
		// amount once and each product adds price × quantity, e.g. a service of 50 plus 2 × 150
		// gives 350.
		BigDecimal totalAmount = BigDecimal.ZERO;
		for (OrderItem oi : orderModel.getItems()) {
			
			if (oi instanceof OrderServiceItem) {
				
				OrderServiceItem osi = (OrderServiceItem)oi;
				
				totalAmount = totalAmount.add(osi.amount);
				
				basket.addCustomItem(osi.title, osi.currency, osi.amount);
			}

			if (oi instanceof OrderProductItem) {
				OrderProductItem opi = (OrderProductItem)oi;
				DtoShopItemDetails dsi = shopManager.getItemDetails(opi.getOfferId());
				
				// A product with a modifier option gets its price set on the matching local SKU,
				// which becomes the item's variant; if the option is absent from the SKU map, no
				// price is overridden. Option 0 puts the price on the item details.
				if(opi.getModifierOptionId() != 0) {
					Map<Integer, DtoShopItemSku> skus = ShopItemSkusManager.getAllVariantsMap(opi.getOfferId());
					if(skus.containsKey(opi.getModifierOptionId())) {
						DtoShopItemSku sku = skus.get(opi.getModifierOptionId());
						dsi.setVariant(sku);
						sku.setPrice(opi.getPrice());
					}
				} else {
					dsi.setPrice(opi.getPrice());
				}
				
				
				totalAmount = totalAmount.add(opi.getPrice().multiply(opi.getQuantity()));
				basket.addItem(dsi, opi.getQuantity());
			}
		    
		}
		
		// Marks the basket as carrying an existing order, together with its client and order info,
		// so the payment flow can tie the payment to it.
		basket.setAlienOrder(true);
		basket.setClient(orderInfo.client);
		basket.setOrderInfo(orderInfo);
		
		PaymentContext paymentContext = new PayBasketContext(basket);
		// Overwrites the order sum with the recomputed total as a plain decimal string, e.g.
		// "350".
		orderInfo.sum = totalAmount.toString();
		
		try {
			
			CheckPaymentAndGo.goPayment(paymentContext);			
			
		}  catch (Exception e) {
				e.printStackTrace();
			    MessageBox.show("", "Возникли проблемы при сохранении изменений" , BoxButton.getBtnOk());
				}
		
	}

	/**
	 * Looks up the locally stored order by its long number; if it is missing, a cash payment for
	 * the context amount is recorded first and the lookup is repeated. If it is still null,
	 * nothing is printed or refunded.
	 */
	private void refundOrder(String longNumber, XmlPayMethod method, PaymentContext paymentContext) {
		SyncOrdersRequest.OrderInfo order = paysManager.getLocalOrder(longNumber);
		if (order == null) {
			try {
				paysManager.payByCash(paymentContext, paymentContext.getAmount());
				order = paysManager.getLocalOrder(longNumber);
			} catch (TransactionException | EGAISException e) {
				e.printStackTrace();
				//TODO: добавить попап с ошибкой
			}			
		}
		
		System.out.println(order);
		
		if (order != null) {
			final SyncOrdersRequest.OrderInfo fOrder = order;
			Map<String, String> fields = new HashMap<String, String>();
			paysManager.fillOrderFields(order, fields);
			// Outside fiscal mode, a plain "order.refund" document carrying the method title is
			// printed and the refund runs without receipt data. In fiscal mode, a cash refund for
			// order.sum is printed and the refund runs only from the success callback, so a failed
			// print leaves the order unrefunded.
			if (!printManager.isInFiscalMode()) {
				//FIXME: вставить номер клубной карты, если есть (или телефона?).
				fields.put("order.paytype", method.getTitle());
				printManager.printDocument("order.refund", fields);
				doRefund(fOrder, null, method);
			}
			else
				printManager.printRefund(true, order.sum, FiscalPrinter.PaymentType.cash, paysManager.createRefundReceipt(order), fields, new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
					@Override
					public void success(PrintManager.ReceiptResult result) {
						doRefund(fOrder, result, method);
					}

					@Override
					public void error(PrintException exception) {
						// The error popup is posted to the Swing event thread because the print
						// callback may arrive on another thread.
						SwingUtilities.invokeLater(() -> MessageBox.show(TextResources.getString("captions.error"),
								printManager.getErrorMessageByType(exception), BoxButton.getBtnOk()));
					}					
				});
		}
	}

	/**
	 * Runs the refund off the UI thread; the returned refund order number is used to attach the
	 * fiscal receipt data and then to commit that order.
	 */
	private void doRefund(final SyncOrdersRequest.OrderInfo order, final PrintManager.ReceiptResult receipt, final XmlPayMethod method) {
		BackgroundOperation.runBackground(new BackgroundOperation<String>() {
			@Override
			public String run() throws Exception {
				return paysManager.refundOrder(order, method);
			}

			@Override
			public void success(String refundOrderNumber) {
				// Fiscal fields exist only when a fiscal receipt was printed, and they are written
				// before the commit so the committed order carries them.
				if (receipt != null)
					paysManager.setOrderKKMFields(refundOrderNumber, receipt.getReceiptNumber(), receipt.getFiscalDocument(), receipt.getFiscalSign());
				paysManager.commitOrder(refundOrderNumber);
			}

			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage("Refund", e);
			}
		});
	}	
	
	/**
	 * Builds the item list for the contents model: one OrderServiceItem per service and one
	 * OrderProductItem per product; the shared builder in OrderDetailsScreen then fills the model.
	 */
	private void processResponse(OrderStatusResponse response) {
		
		List<OrderItem> orderItems = new ArrayList<>();
		
		
		if (response != null){
			
			for (OrderStatusResponse.Service s : response.result.services) {
				// A LinkedHashMap keeps the fields in server order; each title comes from the pays
				// string "field.title." plus the template field id.
				HashMap<String,  String> fieldValues = new LinkedHashMap<String, String>();
				for(OrderStatusResponse.FieldValueInfo fi : s.fields) {
					fieldValues.put(TextResources.getPaysString("field.title." + fi.template_field_id), fi.value);
				}
				orderItems.add(new OrderServiceItem(
							s.service_out_id, 
							TextResources.getServerString(s.serviceOut.name),
							s.status.id, 
							s.status.title, 
							new BigDecimal(s.sum_with_commission), new BigDecimal(s.sum),
							Utils.getCurrency(s.currency_id),
							fieldValues
							));
				}		

			// Prefers productsAndDiscount and falls back to products; when both are null, only
			// services are listed.
			List<OrderStatusResponse.Product> products = response.result.productsAndDiscount;
			if(products == null)
				products = response.result.products;
			
			if(products != null) {
			for(OrderStatusResponse.Product p : products)
				{	
				// The base price comes from the local SKU for a variant product and from the
				// reply's base_price otherwise; it stays null when the variant is not found
				// locally.
				BigDecimal basePrice = null;	
				
				if (p.modifier_option_id != 0) {
					Map<Integer,DtoShopItemSku> skus = ShopItemSkusManager.getAllVariantsMap(p.offer_id);
					
					if(skus.containsKey(p.modifier_option_id)) {
						
					    DtoShopItemSku sku = skus.get(p.modifier_option_id);
					    basePrice = sku.getPrice();
					
					}						
					
				} else 
					{basePrice = new BigDecimal(p.base_price);}

					
					
					orderItems.add(new OrderProductItem(
										p.offer_id, 
										p.offer.name,
										p.modifier_option_id, 
										Currency.getInstance("RUB"), new BigDecimal(p.price), //TODO: FIX Currency to real currency 
										p.quantity, 
										p.offer_id,
										p.tax_rate,
										p.discount_sum,
										basePrice
										));
				}

			
			}
			
			// Kept for doPay and doSave; it is not assigned when the response is null.
			orderInfo = response.result;
		}
		OrderDetailsScreen.buildOrderContentsModel(orderModel,response,orderItems);	
		
		
	
		labelOrderNumber.setText(response.result.order_number);
		labelOrderNumber.repaint();
		
		// The server sum is the baseline against which ProcessAmountModel computes the difference
		// and ProcessTextModel picks its caption.
		processTextModel.setOriginalAmount(new BigDecimal(orderModel.orderInfo.sum));
		processAmountModel.setOriginalAmount(new BigDecimal(orderModel.orderInfo.sum));

		// Fired so both labels re-read their text with the new baseline.
		processTextModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		processAmountModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		
	}

	@Override
	public OrderEditContext getCurrentContext() {
		return null;
	}

	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	protected boolean isSearchActive() {
		return false;
	}

	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}
	

	/**
	 * Fills each list row: service rows are left as laid out, while product rows get their
	 * quantity, price and delete buttons wired and their labels filled in.
	 */
	public static class OrderEditContentsModel extends OrderContentsModel {
		private static final String BTN_QUANTITY_PLUS = "btn.quantity.plus";
		private static final String BTN_QUANTITY_MINUS = "btn.quantity.minus";
		private static final String BTN_DELETE_ITEM = "btn.delete.item";
		
		private static ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
		
		private OrderEditScreen listener;
		
		public OrderEditContentsModel() {
			super();
		}
		
		@Override
		public void prepareComponent(int nItem, UiComponent component) {

			TsoPanel panel = (TsoPanel)component;
			OrderItem orderItem = items.get(nItem);
			
			if (orderItem instanceof OrderServiceItem) {
			
			} else 	if (orderItem instanceof OrderProductItem) {

				OrderProductItem item = (OrderProductItem)orderItem;

				UiLabel labelArticle = (UiLabel)panel.getById("label.article");
				UiLabel labelName    = (UiLabel)panel.getById("label.name");
	
				UiLabel labelCount 			 = (UiLabel)panel.getById("label.count");
				UiButton labelCountMinus 		 = (UiButton)panel.getById(BTN_QUANTITY_MINUS);
				UiButton labelCountPlus	 = (UiButton)panel.getById(BTN_QUANTITY_PLUS);

				labelCountMinus.addActionListener(e->{
					// Quantity changes in steps of one and is clamped to 0..100, e.g. 100 plus one
					// stays 100 and 0 minus one stays 0.
					item.setQuantity(item.getQuantity().subtract(BigDecimal.ONE).max(BigDecimal.ZERO));
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				});

				labelCountPlus.addActionListener(e->{
					item.setQuantity(item.getQuantity().add(BigDecimal.ONE).min(BigDecimal.valueOf(100)));
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				});
				
				UiLabel labelAmount = (UiLabel)panel.getById("label.amount");				
				UiButton labelAmountMinus 		 = (UiButton)panel.getById("btn.amount.minus");
				UiButton labelAmountPlus	 = (UiButton)panel.getById("btn.amount.plus");

				labelAmountMinus.addActionListener(e->{
					// The base price changes in steps of one and is floored at zero through a
					// double, e.g. 0.50 minus one gives -0.50, which becomes 0.
					item.setBasePrice(Math.max(item.getBasePrice().subtract(BigDecimal.ONE).doubleValue(),0));
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				});

				labelAmountPlus.addActionListener(e->{
					item.setBasePrice(item.getBasePrice().add(BigDecimal.ONE).doubleValue());
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				});
				
				UiLabel labelTax = (UiLabel)panel.getById("label.tax");
				UiLabel labelWithoutDiscnt = (UiLabel)panel.getById("label.amount.without.dscnt");			
				UiLabel labelDiscount = (UiLabel)panel.getById("label.discount");
				UiLabel labelTotalAmount = (UiLabel)panel.getById("label.total.amount");
				UiLabel labelDelete = (UiLabel)panel.getById(BTN_DELETE_ITEM);

				// Removes the row by the index it had when prepared, then fires a data change so
				// the list and totals are redrawn.
				labelDelete.addActionListener(e-> {
				     items.remove(nItem);
				     fireModelChanged(ModelChangedEvent.CHANGED_DATA);					
				});

				labelArticle.setText(item.getArticle());
				labelName.setText(item.getName());
				labelCount.setText("" + item.getQuantity());
				labelAmount.setText(currencyFormat.format(item.getBasePrice()));
				labelTax.setText(item.getTaxRate()+"%");


				// The undiscounted sum is base price × quantity, the total is price × quantity,
				// and the discount is their difference, e.g. base 200, price 180 and quantity 3
				// give 600, 540 and 60.
				BigDecimal totalBasePrice = item.getBasePrice().multiply(item.getQuantity());
				labelWithoutDiscnt.setText(currencyFormat.format(totalBasePrice));
				
				BigDecimal totalAmount = item.getPrice().multiply(item.getQuantity());
				labelTotalAmount.setText(currencyFormat.format(totalAmount));
				
				BigDecimal discountAmount = totalBasePrice.subtract(totalAmount);
				labelDiscount.setText(currencyFormat.format(discountAmount));
			}
			panel.revalidate();
		}

	
		public OrderEditScreen getListener() {
			return listener;
		}

		public void setListener(OrderEditScreen listener) {
			this.listener = listener;
		}
	}
	
	public static class OrderEditCountModel extends OrderDetailsCountModel {
		public OrderEditCountModel(OrderContentsModel model) {
			super(model);
		}
	}
	
	public static class OrderEditDiscountModel extends OrderDetailsDiscountModel {
		public OrderEditDiscountModel(OrderContentsModel model) {
			super(model);
		}
	}
	
	public static class OrderEditTotalAmountModel extends OrderDetailsTotalAmountModel {
		public OrderEditTotalAmountModel(OrderContentsModel model) {
			super(model);
		}
	}

	
	/**
	 * Relays every change from the amount model, so its caption is refreshed whenever the
	 * difference is.
	 */
	public static class ProcessTextModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		
		ProcessAmountModel model;				
		BigDecimal original;
		
		public ProcessTextModel(ProcessAmountModel model) {
			super();
			this.model = model;
			this.model.addModelDataListener(this);
		}

		public void setOriginalAmount(BigDecimal original) {
		this.original = original;
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}	

		@Override
		public String getText() {
			// Returns the change caption when the current total is below the baseline; an equal or
			// higher total gives the surcharge caption. The text is empty while no baseline has
			// been set.
			if(model.getAmount() != BigDecimal.ZERO && original != null)		   
			    if (model.getAmount().doubleValue() < original.doubleValue())
					return "Сумма сдачи"; 
				else return "Сумма доплаты";		
			else
				return "";
		}
		
	}
	
	/**
	 * Listens to the order total and shows the absolute difference from the baseline, formatted
	 * with the main currency's price format.
	 */
	public static class ProcessAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		
		OrderEditScreen.OrderEditTotalAmountModel model;		
		BigDecimal original;
		
		private NumberFormat fmt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
		
		public ProcessAmountModel(OrderEditTotalAmountModel model) {
			super();
			this.model = model;
			this.model.addModelDataListener(this);
		}

		public void setOriginalAmount(BigDecimal original) {
			this.original = original;
			
			}
			
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}	

		
		@Override
		public String getText() {
			// The sign is dropped by Math.abs, so a baseline of 350 gives 50 for both a total of
			// 300 and a total of 400; ProcessTextModel's caption tells the two apart.
			if(getAmount() != BigDecimal.ZERO && original != null)
     				return fmt.format(Math.abs(getAmount().subtract(original).doubleValue()));
			else
				return "";
		}
		
		public BigDecimal getAmount() {
			
			// A missing total counts as zero, so getText never works on a null amount.
			if (model.getTotalAmount() != null)
				return model.getTotalAmount();
			return BigDecimal.ZERO;
		}
		
	}
	
}
