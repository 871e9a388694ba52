/*
 * Fills each row of the cashier's orders table from one OrderInfoModel and hooks up the row's
 * buttons. prepareComponent sets texts, visibility and font schemes from the order's pay status,
 * channel and rating. It then passes orderAction and the row's command to
 * UiUtils.setActionForControls with the four menu buttons, and adds their own restart, print,
 * refund and edit handlers. Those handlers go through loadContent, which fetches the order's
 * contents once, caches them on the order and then calls back. The restart and edit paths feed
 * those contents to checkAndUpdateBasket, which refills the shared basket model.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.screens.OrderDetailsScreen;
import net.garvetra.tso.ui.screens.OrdersScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.models.BasketAbandonedCartsModel;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.CustomBasketItem;
import net.garvetra.tso.ui.utils.UiUtils;

@UiModel("cashier.orders.table")
public class OrdersModel extends DefaultScrollableModel implements ModelDataListener {
	
	/**
	 * prepareComponent expects every row panel to hold components with these ids.
	 */
	private static final String ICON_BUYER = "icon.buyer";
	private static final String LABEL_BUYER = "label.buyer";
	/**
	 * These two captions are resolved once, when the class loads, not on every row.
	 */
	private static final String ONLINE_SHOP = TextResources.getString("captions.online"); 
	private static final String OFFLINE_SHOP = TextResources.getString("captions.offline");
	private static final String CHECK_ORDER_ORDER_TABLE_GREEN = "checkOrder.order.table.green";
	private static final String CHECK_ORDER_ORDER_TABLE_RED = "checkOrder.order.table.red";
	private static final String LABEL_PROCESSED = "label.processed";
	private static final String BTN_CLOSE_MENU = "btn.closeMenu";
	private static final String BTN_SHOW_MENU = "btn.showMenu";
	private static final String ORDER_MENU = "order.menu";
	private static final String LABEL_CHANNEL = "label.channel";
	private static final String BTN_EDIT_ORDER = "btn.editOrder";
	private static final String BTN_CANCEL_ORDER = "btn.cancelOrder";
	private static final String BTN_PRINT_CHECK = "btn.printCheck";
	private static final String BTN_RESTART_ORDER = "btn.restartOrder";
	private static final String LABEL_TIME = "label.time";
	private static final String LABEL_PAY_STATE = "label.payState";
	private static final String LABEL_STATE = "label.state";
	private static final String LABEL_AMOUNT = "label.amount";
	private static final String LABEL_NUMBER = "label.number";
	
	/**
	 * Rows of the table, in display order; getTotalItems reports its size and prepareComponent
	 * reads entry nItem.
	 */
	public List<OrderInfoModel> orders = new ArrayList<OrderInfoModel>();

	@UiAutowire
	private CurrencyManager currencyManager;
	@UiAutowire
	private ScreenNavigator navigator;

    public double totalAmount = 0;
    
    NumberFormat fmt;
    
    public OrdersModel() {
	    // Both digit limits are pinned to the main currency's default fraction digits, so with a
	    // default of 2 an amount of 5 prints with exactly two decimals.
	    fmt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
	    fmt.setMinimumFractionDigits(CurrencyManager.getMainCurrency().getDefaultFractionDigits());
	    fmt.setMaximumFractionDigits(CurrencyManager.getMainCurrency().getDefaultFractionDigits());
	}
	
	@Override
	public int getTotalItems() {
		return orders.size();
	}
	
	/**
	 * Splits the command "shortNumber|orderNumber" built in prepareComponent. Token 0 is the short
	 * number and token 1 the order number. The order number is first marked viewed in the
	 * new-orders count model, then both numbers open the check-order screen.
	 */
	ActionListener orderAction = e -> {
		String[] tokens = e.getActionCommand().split("\\|");
		
		NewOrdersCountModel model = (NewOrdersCountModel)MainFrame.findModel("newOrdersCountModel"); 
		model.changeStatusToViewed(tokens[1]);
		
		navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(tokens[0], tokens[1]));
	};
	
	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		OrderInfoModel order = orders.get(nItem);
		
		TsoPanel panel = (TsoPanel) component;
		UiLabel labelProcessed = (UiLabel)panel.getById(LABEL_PROCESSED);
		UiLabel iconBuyer = (UiLabel)panel.getById(ICON_BUYER);
		UiLabel labelBuyer = (UiLabel)panel.getById(LABEL_BUYER);
		UiLabel labelNumber = (UiLabel)panel.getById(LABEL_NUMBER);
		UiLabel labelAmount = (UiLabel)panel.getById(LABEL_AMOUNT);
		UiLabel labelState = (UiLabel)panel.getById(LABEL_STATE);
		UiLabel labelPayState = (UiLabel)panel.getById(LABEL_PAY_STATE);
		UiLabel labelTime = (UiLabel)panel.getById(LABEL_TIME);
		UiLabel labelChannel = (UiLabel)panel.getById(LABEL_CHANNEL);
		
		TsoPanel orderMenu = (TsoPanel)panel.getById(ORDER_MENU);
		
		UiLabel btnShowMenu = (UiLabel)panel.getById(BTN_SHOW_MENU);
		UiLabel btnCloseMenu = (UiLabel)panel.getById(BTN_CLOSE_MENU);
		
		// Hidden by default; only online orders with rating 1, 2 or 3 show it again below.
		UiLabel labelReview = (UiLabel)panel.getById("label.review");
		labelReview.setVisible(false);
		
		// The two toggles keep exactly one of show and close visible, with the menu panel shown
		// only while close is.
		btnShowMenu.addActionListener(e -> {
			orderMenu.setVisible(true);
			btnCloseMenu.setVisible(true);
			btnShowMenu.setVisible(false);
		});
		
		btnCloseMenu.addActionListener(e -> {
			orderMenu.setVisible(false);
			btnCloseMenu.setVisible(false);
			btnShowMenu.setVisible(true);
		});
		
		UiLabel btnRestartOrder = (UiLabel)panel.getById(BTN_RESTART_ORDER);
		UiLabel btnPrintCheck = (UiLabel)panel.getById(BTN_PRINT_CHECK);
		UiLabel btnCancelOrder = (UiLabel)panel.getById(BTN_CANCEL_ORDER);
		UiLabel btnEditOrder = (UiLabel)panel.getById(BTN_EDIT_ORDER);

		// Pay status 2 shows restart, print and refund, pay status 1 shows edit, and any other
		// value shows none of them.
		btnRestartOrder.setVisible(order.orderPayStatusId == 2);
		btnPrintCheck.setVisible(order.orderPayStatusId == 2);
		btnCancelOrder.setVisible(order.orderPayStatusId == 2);
		btnEditOrder.setVisible(order.orderPayStatusId == 1);
		
		labelNumber.setText(order.orderNumber);
		labelState.setText(order.orderStatusTitle != null ? "\u2e0e " + order.orderStatusTitle : "-");
		labelPayState.setText(order.paymentStatusTitle != null ? order.paymentStatusTitle: "-");
		labelTime.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(order.creationDate));
		
		// Orders not yet synced keep their texts but show these labels disabled.
		labelNumber.setEnabled(order.synced);
		labelAmount.setEnabled(order.synced);
		labelState.setEnabled(order.synced);
		labelPayState.setEnabled(order.synced);
		labelTime.setEnabled(order.synced);
		
		// Order numbers starting with "A" count as offline, with no buyer and no review label. All
		// others are online and show the client's phone when a client is set.
		if (order.orderNumber.startsWith("A")) {
			labelChannel.setText(OFFLINE_SHOP);
			iconBuyer.setVisible(false);
			labelBuyer.setVisible(false);
		} else {
			labelChannel.setText(ONLINE_SHOP);
			if (order.client != null) {
				labelBuyer.setText(order.client.phone);
			} else {
				iconBuyer.setVisible(false);
				labelBuyer.setVisible(false);
			}
			labelReview.setVisible(true);
			// Ratings 1, 2 and 3 pick an icon; any other id hides the review label again.
			switch (order.ratingId) {
			case 1:
				labelReview.setImageIcon(UiResources.getInstance().loadImage3("icon_review_good")[0]);
				break;
			case 2:
				labelReview.setImageIcon(UiResources.getInstance().loadImage3("icon_review_notbad")[0]);
				break;
			case 3:
				labelReview.setImageIcon(UiResources.getInstance().loadImage3("icon_review_bad")[0]);
				break;
			default:
				labelReview.setVisible(false);
				break;
			}
			labelReview.repaint();
		}
		
		// Enabled only when the order's status id is among the pays manager's final statuses.
		labelProcessed.setEnabled(OrdersScreen.paysManager.getFinalOrderStatuses().contains(order.orderOrderStatusId));
	    
	    labelAmount.setText(fmt.format(order.amount));
	    
	    // Pay status 3 turns both status labels red, hides the menu button so the menu cannot be
	    // opened, and puts a minus before the formatted amount. Status 2 colours both labels
	    // green; other values colour only the order state.
	    if (order.orderPayStatusId == 3) {
	    	labelPayState.setFontScheme(CHECK_ORDER_ORDER_TABLE_RED);
	    	labelState.setFontScheme(CHECK_ORDER_ORDER_TABLE_RED);
	    	btnShowMenu.setVisible(false);
	    	labelAmount.setText("-" + fmt.format(order.amount));
	    } else if (order.orderPayStatusId == 2) {
			labelPayState.setFontScheme(CHECK_ORDER_ORDER_TABLE_GREEN);
			labelState.setFontScheme(CHECK_ORDER_ORDER_TABLE_GREEN);
		} else {
			labelState.setFontScheme(CHECK_ORDER_ORDER_TABLE_GREEN);
		}
		

		// Read back by orderAction, e.g. short number 15 and order number 1015 give "15|1015",
		// which is split on the bar.
		String actionCommand = order.shortNumber + "|" + order.orderNumber;
		UiUtils.setActionForControls(panel, orderAction, actionCommand, btnRestartOrder, btnPrintCheck, btnCancelOrder, btnEditOrder);
		
		// After confirmation, contents are loaded and copied into a cleared basket. Navigation to
		// the basket follows loadContent at once, so when a fetch is needed the basket screen
		// opens first and the items arrive when the callback fires its data change.
		btnRestartOrder.addActionListener(e -> {
			System.out.println("restart order");
			if (MessageBox.show("", TextResources.getString("msg.want.reload.order"), BoxButton.getBtnYes(), BoxButton.getBtnNo()) == BoxButton.BoxButtonType.yes) {
				loadContent(order, event -> {
					BasketModel basket = (BasketModel)MainFrame.findModel("app.basket");
					checkAndUpdateBasket(basket, order);
					basket.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				});
				navigator.navigateTo(TsoScreen.basket, new BasketContext());
			}
		});
		
		btnPrintCheck.addActionListener(e -> {
			System.out.println("print check");
			if (MessageBox.show("", TextResources.getString("msg.want.print.receipt"), BoxButton.getBtnYes(), BoxButton.getBtnNo()) == BoxButton.BoxButtonType.yes) {
				// Printing needs the order contents, so it waits for loadContent's callback.
				loadContent(order, event -> OrderDetailsScreen.printOrder(order.contents));
			}
		});

		btnCancelOrder.addActionListener(e -> {
			System.out.println("cancel order");
			if (MessageBox.show("", TextResources.getString("msg.want.refund"), BoxButton.getBtnYes(), BoxButton.getBtnNo()) == BoxButton.BoxButtonType.yes) {
				// The refund is built from the loaded contents, after the user confirms.
				loadContent(order, event -> OrderDetailsScreen.refundOrder(order.contents));
			}
		});
		
		// Editing asks no confirmation. The basket takes over this order's client, order info and
		// both numbers and is flagged through setAlienOrder. Navigation waits inside the callback
		// until contents exist.
		btnEditOrder.addActionListener(e -> {
			System.out.println("edit order");
			loadContent(order, event -> {
				BasketModel basket = (BasketModel)MainFrame.findModel("app.basket");
				checkAndUpdateBasket(basket, order);
				basket.setAlienOrder(true);
				basket.setClient(order.client);
				basket.setOrderInfo(order.order);
				basket.setOrderNumber(order.orderNumber);
				basket.setShortNumber(order.shortNumber);
				basket.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				navigator.navigateTo(TsoScreen.basket, new BasketContext());
			});
		});
	}
	
	/**
	 * Rebuilds the basket from the order. A non-empty basket is first pushed onto the abandoned
	 * carts so its lines are kept, then cleared. Only product lines are copied; service lines are
	 * skipped. A product the catalog knows is added as a shop item, and any other as a custom item
	 * with the order's name, currency, price and quantity.
	 */
	private void checkAndUpdateBasket(BasketModel basket, OrderInfoModel order) {
		BasketAbandonedCartsModel abandonedCarts = (BasketAbandonedCartsModel)MainFrame.findModel("basket.abandoned.carts");
		if (!basket.isEmpty()) {
			abandonedCarts.push(new BasketAbandonedCartsModel.AbandonedCart(basket));
		}
		basket.clear();
		
		for (OrderItem orderItem : order.contents.getItems()) {
			if (orderItem instanceof OrderProductItem) {
				OrderProductItem opi = (OrderProductItem)orderItem;
				DtoShopItemDetails dsi = OrdersScreen.shopManager.getItemDetails(opi.getOfferId());
				if (dsi != null) {
					// The line's variant (its size) is set again, so the basket prices it as the order did.
					OrdersScreen.shopManager.updateNestedProducts(dsi);
					// getOrDefault keeps the item's current variant when the line's modifier
					// option id is not among its variants.
					dsi.setVariant(ShopItemSkusManager.getAllVariantsMap(dsi).getOrDefault(opi.getModifierOptionId(), dsi.getVariant()));
					basket.addItem(dsi, opi.getQuantity());
				} else {
					CustomBasketItem cbi = new CustomBasketItem(opi.getName(), opi.getCurrency(), opi.getPrice());
					cbi.setQuantity(opi.getQuantity());
					basket.addCustomItem(cbi);
				}
			}
		}
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
	}
	
	/**
	 * Runs action once the order's contents exist. processResponse caches the contents on the
	 * order, so only the first call fetches them in the background. A null response or an
	 * exception shows an error and navigates back without calling action. The action always gets a
	 * null event, so callbacks must not read it.
	 */
	private void loadContent (final OrderInfoModel order, final ActionListener action) {
		if (order.contents == null) {
			
			BackgroundOperation.runBackground(new BackgroundOperation<OrderStatusResponse>() {
				@Override
				public OrderStatusResponse run() throws Exception {
			        return OrderDetailsScreen.requestOrderStatus(order.shortNumber);
				}

				@Override
				public void success(OrderStatusResponse response) {
					if (response == null) {
	    				MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.order_by_payment_not_found", order.shortNumber), BoxButton.getBtnOk());
	    				navigator.navigateBack();
    				} else {
						processResponse(response, order);
						action.actionPerformed(null);
    				}
				}

				@Override
				public void exception(Exception e) {
					MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
	    			navigator.navigateBack();
				}
			});
		} else {
			action.actionPerformed(null);
		}
	}
	
	private void processResponse(OrderStatusResponse response, OrderInfoModel order) {
		List<OrderItem> orderItems = new ArrayList<>();
		if (response != null) {
			// Each service becomes a service line whose fields are keyed by their localized title.
			// The linked map keeps the response's field order, and when two fields share a title
			// only the later value is kept.
			for (OrderStatusResponse.Service service : response.result.services) {
				HashMap<String, String> fieldValues = new LinkedHashMap<>();
				for (OrderStatusResponse.FieldValueInfo fieldInfo : service.fields) {
					fieldValues.put(TextResources.getPaysString("field.title." + fieldInfo.template_field_id), fieldInfo.value);
				}
				
				orderItems.add(new OrderServiceItem(service.service_out_id,
						TextResources.getServerString(service.serviceOut.name),
						service.status.id,
						service.status.title,
						new BigDecimal(service.sum_with_commission),
						new BigDecimal(service.sum),
						Utils.getCurrency(service.currency_id),
						fieldValues));
			}

			List<OrderStatusResponse.Product> products = response.result.products;
			if (products != null) {
				for (OrderStatusResponse.Product product : products) {
					BigDecimal basePrice = null;
					// A non-zero modifier option takes its base price from that variant's SKU, and
					// basePrice stays null if the variant is unknown. A zero option uses the
					// response's base_price.
					if (product.modifier_option_id != 0) {
						Map<Integer, DtoShopItemSku> skus = ShopItemSkusManager.getAllVariantsMap(product.offer_id);
						if (skus.containsKey(product.modifier_option_id)) {
							DtoShopItemSku sku = skus.get(product.modifier_option_id);
							basePrice = sku.getPrice();
						}
					} else {
						basePrice = new BigDecimal(product.base_price);
					}
					orderItems.add(new OrderProductItem(
							product.offer_id,
							product.offer.name,
							product.modifier_option_id,
							Currency.getInstance("RUB"),
							new BigDecimal(product.price),
							product.quantity,
							product.offer_id,
							product.tax_rate, product.discount_sum, basePrice));
				}
			}
		}
		// A fresh contents model is set on every call, which also makes loadContent skip the fetch
		// next time for this order.
		order.contents = new OrderContentsModel();
		OrderDetailsScreen.buildOrderContentsModel(order.contents, response, orderItems);
	}
	
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		
	}
}
