/*
 * Drives the orders list screen. The operator picks an order source, a date range and status or
 * channel filters; the screen then pages order records in from the server and shows them in a
 * scrolling table, and it also runs a free-text order search whose hits appear in a popup. Every
 * fetch funnels into the request-based fetchServerOrders, which applies the visible filter panel,
 * sends the request in the background and, on success, fills either the table model or the
 * search-result model. The blockFetch flag and totalOrders are shared between the scroll listener
 * and that fetch, so the next 30-order page is requested only when no request is pending and the
 * server count is not yet reached. Two on-screen keyboard popups feed text into the two input
 * fields through the KeyboardListener callbacks.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.OrdersViewContext;
import net.garvetra.tso.ui.screens.models.orders.ChannelListModel;
import net.garvetra.tso.ui.screens.models.orders.NewOrdersCountModel;
import net.garvetra.tso.ui.screens.models.orders.OrderInfoModel;
import net.garvetra.tso.ui.screens.models.orders.OrderStatusListModel;
import net.garvetra.tso.ui.screens.models.orders.OrdersModel;
import net.garvetra.tso.ui.screens.models.orders.PaymentStatusListModel;
import net.garvetra.tso.ui.screens.models.orders.SearchResultModel;
import net.garvetra.tso.ui.utils.UiUtils;
import net.garvetra.tso.utils.ShopInfoHelper;

@UiTsoPanel("screen.orders")
public class OrdersScreen extends BaseScreen<OrdersViewContext> implements KeyboardListener, 
		DeniedBannerScreen, DeniedGoHomeByTimer {
	
	/**
	 * Ids of popups and of components inside them, looked up through the navigator.
	 */
	private static final String FOUND_ITEM = "found.item";
	private static final String POPUP_ORDERS_CALENDAR_TO = "popup.orders.calendar.to";
	private static final String POPUP_ORDERS_CALENDAR_FROM = "popup.orders.calendar.from";
	private static final String BTN_SET = "btn.set";
	private static final String BTN_ERASE = "btn.erase";
	public static final String POPUP_ORDERS_KEYBOARD = "popup.orders.keyboard";
	public static final String POPUP_ORDER_NUMBER_KEYBOARD = "popup.orders.ordernumber.keyboard";
	public static final String POPUP_ORDER_SEARCH_RESULT = "popup.order.searchResult";
	
	@UiPanelComponent(id = "edit.from")
	private UiLabel editFrom;
	@UiPanelComponent(id = "edit.to")
	private UiLabel editTo;
	
	@UiPanelComponent(id = "btn.src.local")
	private UiToggleButton btnSrcLocal;
	@UiPanelComponent(id = "btn.src.server")
	private UiToggleButton btnSrcServer;
	
	@UiPanelComponent(id = "btn.src.all")
	private UiToggleButton btnSrcAll;
	@UiPanelComponent(id = "panel.filters")
	private TsoPanel filters;
	@UiPanelComponent(id = "btn.show.today")
	private UiToggleButton btnDateToday;
	@UiPanelComponent(id = "btn.show.yesterday")
	private UiToggleButton btnDateYesterday;
	@UiPanelComponent(id = "btn.show.week")
	private UiToggleButton btnDateWeek;

	@UiPanelComponent(id = "panel.table")
	private UiVScrollPanel panelTable;
	@UiPanelComponent(id = "btn_orders")
	private UiLabel btnOrders;
	@UiModel
	private OrdersModel ordersModel;
	
	@UiPanelComponent(id = "combo.channel")
	UiComboBox comboChannel;
	@UiPanelComponent(id = "combo.order.status")
	UiComboBox comboOrderStatus;
	@UiPanelComponent(id = "combo.order.payment")
	UiComboBox comboPaymentStatus;
	
	@UiModel(value = "order.filter.channel")
	private ChannelListModel channelModel;
	@UiModel(value = "order.filter.orderstatus")
	private OrderStatusListModel orderStatusModel;
	@UiModel(value = "order.filter.paymentstatus")
	private PaymentStatusListModel paymentStatusModel;
	/**
	 * Keeps the server-source button caption in step with the new-orders count model.
	 */
	private ServerNewOrdersCount serverCountTextModel;
	
	@UiPanelComponent(id = "header.input.search")
	private UiTextField labelSearch;
	
	@UiPanelComponent(id = "search.order.number")
	private UiTextField labelOrderNumberSearch;
	@UiModel(value="order.searchResult")
	private SearchResultModel searchModel;
	
	/**
	 * Services are resolved once, when the class is loaded, and shared by every instance.
	 */
	public static PaysManager paysManager = Main.findService(PaysManager.class);
	public static ShopManager shopManager = Main.findService(ShopManager.class);
	private static TransactionManager transactionManager = Main.findService(TransactionManager.class);

	/**
	 * Order count reported by the server for the current page-0 query; the scroll listener stops
	 * asking for pages once the table holds this many.
	 */
	private int totalOrders;
	/**
	 * True from the moment a request is built until its success or exception callback runs, so
	 * scrolling does not queue duplicate page requests.
	 */
	private boolean blockFetch;

	private TsoPanel popupSearch;
	private TsoPanel popupOrderNumberSearch;

	/**
	 * Source of orders to list; setShopAndDeviceId turns it into device and shop criteria.
	 */
	public static enum OrderType {
		ONLY_MY_ORDERS, ONLINE_SHOP_ORDERS, ALL_ORDERS
	}
	private OrderType chosenOrderType = OrderType.ONLY_MY_ORDERS; 
	
	public OrdersScreen() {
		super(TsoScreen.orders);
		// 2 * 60 * 1000 = 120000, which is two minutes if the period is counted in milliseconds.
		this.inactivityGoHomePeriod = 2 * 60 * 1000;
		// Each source button sets chosenOrderType first and then reloads from page 0, so the
		// request is built with the new source.
		final ActionListener actRecalcList = e -> refreshOrders(chosenOrderType);
		
		btnSrcLocal.addActionListener(e -> {
			chosenOrderType = OrderType.ONLY_MY_ORDERS;
			actRecalcList.actionPerformed(null);
		});
		
		btnSrcServer.addActionListener(e -> {
			chosenOrderType = OrderType.ONLINE_SHOP_ORDERS;
			actRecalcList.actionPerformed(null);
		});

		btnSrcAll.addActionListener(e -> {
			chosenOrderType = OrderType.ALL_ORDERS;
			actRecalcList.actionPerformed(null);
		});
		
		((UiButton)this.getById("btn_catalog")).addActionListener(e -> {
			navigator.navigateHome();
		});
		
		// Loads the next page when the visible window runs past the loaded rows. Example: 30 rows
		// loaded, first visible row 25 and 6 visible gives 31 > 30; with totalOrders 75, page 30 /
		// 30 = 1 is requested, and isForScreen true with pageFrom 1 makes success append rather
		// than clear.
		panelTable.addItemScrollListener(e -> {
			if ((!blockFetch) && (e.getNewItem() + e.getVisibleItems() > ordersModel.getTotalItems()) && (ordersModel.getTotalItems() < totalOrders)) {
				fetchServerOrders(!labelOrderNumberSearch.getText().isEmpty() ? labelOrderNumberSearch.getText() : null, getFromDate(), getToDate(),
						false, ordersModel.getTotalItems() / 30, true, null);
			}
		});

		popupSearch = (TsoPanel) navigator.getPopup(POPUP_ORDERS_KEYBOARD);
		new KeyboardHelper(this, popupSearch, config.getMainLanguage(), true);
		// When the search keyboard closes, the search field goes back to its placeholder caption.
		popupSearch.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				labelSearch.setText(TextResources.getString("captions.orders.search"));
				labelSearch.repaint();
			}
		});
		
		labelSearch.setText(TextResources.getString("captions.orders.search"));
		labelSearch.addActionListener(e -> updateInputs(labelSearch));

		// A second keyboard popup serves the order-number field.
		popupOrderNumberSearch = (TsoPanel)navigator.getPopup(POPUP_ORDER_NUMBER_KEYBOARD);
		new KeyboardHelper(this, popupOrderNumberSearch, config.getMainLanguage(), true);

		((UiButton)popupOrderNumberSearch.getById(BTN_ERASE)).addActionListener(e -> {
			labelOrderNumberSearch.setText("");
			refreshOrders(chosenOrderType);
			navigator.hidePopup(POPUP_ORDER_NUMBER_KEYBOARD);
		});
		
		((UiButton)popupOrderNumberSearch.getById(BTN_SET)).addActionListener(e -> {
			navigator.hidePopup(POPUP_ORDERS_KEYBOARD);
			updateSearchOrderNumber();
		});
		labelOrderNumberSearch.addActionListener(e -> updateInputs(labelOrderNumberSearch));
		
		// Each calendar popup reads its start value by parsing the label text; on a pick it writes
		// the label back and reloads from page 0.
		CalendarHelper dateFromHelper = new CalendarHelper(navigator.getPopup(POPUP_ORDERS_CALENDAR_FROM), new CalendarHelper.CalendarHelperHandler() {
			@Override
			public void setDate(Date d) {
				editFrom.setText(UiUtils.dateToString(d));
				editFrom.repaint();
				refreshOrders(chosenOrderType);
			}
			@Override
			public Date getDate() {
				return UiUtils.stringToDate(editFrom.getText());
			}
		});
		editFrom.addActionListener(e -> {
			dateFromHelper.show();
			changeFocus(editFrom);
		});
		
		CalendarHelper dateToHelper = new CalendarHelper(navigator.getPopup(POPUP_ORDERS_CALENDAR_TO), new CalendarHelper.CalendarHelperHandler() {
			@Override
			public void setDate(Date d) {
				editTo.setText(UiUtils.dateToString(d));
				editTo.repaint();
				refreshOrders(chosenOrderType);
			}
			@Override
			public Date getDate() {
				return UiUtils.stringToDate(editTo.getText());
			}
		});
		editTo.addActionListener(e -> {
			dateToHelper.show();
			changeFocus(editTo);
		});
		
		// The quick-range buttons write both date labels and fetch page 0 directly. Any non-empty
		// order-number text is passed as the number, placeholder included, and fetchServerOrders
		// then drops the placeholder.
		btnDateToday.addActionListener(e -> {
			editFrom.setText(UiUtils.dateToString(new Date()));
			editTo.setText(UiUtils.dateToString(new Date()));
			fetchServerOrders(!labelOrderNumberSearch.getText().isEmpty() ? labelOrderNumberSearch.getText() : null, getFromDate(), getToDate(), false, 0, true, null);
		});
		
		btnDateYesterday.addActionListener(e -> {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(new Date());
			c.add(Calendar.DATE, -1);
			editFrom.setText(UiUtils.dateToString(c.getTime()));
			editTo.setText(UiUtils.dateToString(c.getTime()));
			fetchServerOrders(!labelOrderNumberSearch.getText().isEmpty() ? labelOrderNumberSearch.getText() : null, getFromDate(), getToDate(), false, 0, true, null);
		});
		
		// The range runs from seven days before now to the end of today, because getToDate
		// stretches the to-label to 23:59:59.999.
		btnDateWeek.addActionListener(e -> {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(new Date());
			c.add(Calendar.DATE, -7);
			editFrom.setText(UiUtils.dateToString(c.getTime()));
			editTo.setText(UiUtils.dateToString(new Date()));
			fetchServerOrders(!labelOrderNumberSearch.getText().isEmpty() ? labelOrderNumberSearch.getText() : null, getFromDate(), getToDate(), false, 0, true, null);
		});
		
		comboChannel.addActionListener(e -> {
			navigator.showPopup("popup.order.filter.channel");
		});
		// Filter models refetch only when the event carries the CHANGED_DEPENDENT_CONTENT bit;
		// other change kinds leave the combo untouched.
		channelModel.addModelDataListener(e -> {
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
				updateComboFilters(comboChannel, channelModel, "popup.order.filter.channel");
			}
		});
		
		comboOrderStatus.addActionListener(e -> {
			navigator.showPopup("popup.order.filter.orderstatus");
		});
		orderStatusModel.addModelDataListener(e -> {
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
				updateComboFilters(comboOrderStatus, orderStatusModel, "popup.order.filter.orderstatus");
			}
		});
		
		comboPaymentStatus.addActionListener(e -> {
			navigator.showPopup("popup.order.filter.paymentstatus");
		});
		
		paymentStatusModel.addModelDataListener(e -> {
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
				updateComboFilters(comboPaymentStatus, paymentStatusModel, "popup.order.filter.paymentstatus");
			}
		});
		
		((UiToggleButton)this.getById("btn.show.filters")).addActionListener(e -> {
			filters.setVisible(true);
		});
		((UiToggleButton)this.getById("btn.hide.filters")).addActionListener(e -> {
			filters.setVisible(false);
		});
		((UiToggleButton)this.getById("btn.hide.filters")).doClick();

		((UiButton)this.getById("btn.cancel.filters")).addActionListener(e -> {
			// Each handler's setDate also calls refreshOrders, so resetting both dates sends two
			// page-0 requests.
			dateFromHelper.handler.setDate(new Date());
			dateToHelper.handler.setDate(new Date());
			btnDateToday.setSelected(true);
			btnSrcLocal.setSelected(true);
			channelModel.reset();
			orderStatusModel.reset();
			paymentStatusModel.reset();
			labelOrderNumberSearch.setText("  " + TextResources.getString("captions.order.number"));
			labelSearch.setText("  " + TextResources.getString("captions.search.catalog"));
			ordersModel.totalAmount = 0;
		});
		
		// Created last, after all components are wired, since its constructor writes the caption
		// of btnSrcServer at once.
		serverCountTextModel = new ServerNewOrdersCount(btnSrcServer);
	}
	
	@Override
	public void showScreen(OrdersViewContext context) {
		super.showScreen(context);

		// Devices flagged own_orders can list only their own orders, so the source choice is
		// hidden and forced to the device filter.
		if (paysManager.getDeviceInfo().own_orders) {
			btnSrcLocal.setVisible(false);
			btnSrcServer.setVisible(false);
			btnSrcAll.setVisible(false);
			chosenOrderType = OrderType.ONLY_MY_ORDERS;
		} else {
			btnSrcLocal.setVisible(true);
			btnSrcServer.setVisible(true);
			btnSrcAll.setVisible(true);

			btnSrcLocal.setSelected(chosenOrderType == OrderType.ONLY_MY_ORDERS);
			btnSrcAll.setSelected(chosenOrderType == OrderType.ALL_ORDERS);
			btnSrcServer.setSelected(chosenOrderType == OrderType.ONLINE_SHOP_ORDERS);
		}
		
		btnDateToday.setSelected(true);
		btnDateYesterday.setSelected(false);
		btnDateWeek.setSelected(false);
		
		editFrom.setText(UiUtils.dateToString(context.getFrom()));
		editTo.setText(UiUtils.dateToString(context.getTo()));
		
		labelSearch.setText(TextResources.getString("captions.orders.search"));
		labelSearch.repaint();
		this.revalidateRecursive();
		
		// Zeroed before reloading so the scroll listener cannot request further pages from the
		// previous query's count until page 0 answers.
		totalOrders = 0;
		refreshOrders(chosenOrderType);
	}

	/**
	 * Rebuilds a page-0 request of 30 from just the order-number text, with no dates;
	 * fetchServerOrders adds dates and statuses only if the filter panel is visible.
	 */
	public void buildRequestAndFetch() {
		Main.logger.debug("buildRequestAndFetch() ");
		GetShopOrdersRequest request = new GetShopOrdersRequest(
			paysManager.getProfileId(), null, null, null,
			!labelOrderNumberSearch.getText().isEmpty() ? labelOrderNumberSearch.getText() : null, null,
			null, 30, 0, null);
		request = setShopAndDeviceId(request);
	
		fetchServerOrders(request, true, null);
	}
	
	/**
	 * Zeroes the shown total before the fetch, and page-0 success sets it from the response. The
	 * orderType argument is not read: setShopAndDeviceId uses the current chosenOrderType.
	 */
	protected void refreshOrders(OrderType orderType) {
		ordersModel.totalAmount = 0;
		fetchServerOrders(
				!labelOrderNumberSearch.getText().isEmpty() ? labelOrderNumberSearch.getText() : null,
				getFromDate(), getToDate(), false, 0, true, null);
	}
	
	/**
	 * Snapshot used to restore the screen: the current dates and source, no order, all types.
	 */
	@Override
	public OrdersViewContext getCurrentContext() {
		return new OrdersViewContext(null, getFromDate(), getToDate(), chosenOrderType, OrdersViewContext.Type.all);
	}
	
	@Override
	public void onCharacterTyped(char ch) {
		if (labelSearch.isSelected()) {
			labelSearch.setText(labelSearch.getText() + ch);
			labelSearch.repaint();
		}
		if (labelOrderNumberSearch.isSelected()) {
			labelOrderNumberSearch.setText(labelOrderNumberSearch.getText() + ch);
			labelOrderNumberSearch.repaint();
		}

	}

	@Override
	public void onEnterPressed() {
		if ((labelSearch.isSelected()) && (!labelSearch.getText().isEmpty())) {
			updateSearch();//вызываем поиск на эту строку
		} else {
			if (labelOrderNumberSearch.isSelected() && (!labelOrderNumberSearch.getText().isEmpty())) {
				updateSearchOrderNumber();
			} else {
				super.onEnterPressed();
			}
		}
	}
	
	@Override
	public void onBackspace() {
		// Deleting from the free-text search reruns the search at once; the order-number field
		// only shrinks and waits for Enter or the set button.
		if ((labelSearch.isSelected()) && (!labelSearch.getText().isEmpty())) {
			labelSearch.setText(labelSearch.getText().substring(0, labelSearch.getText().length() - 1));
			labelSearch.repaint();
			updateSearch();
		}
		if ((labelOrderNumberSearch.isSelected()) && (!labelOrderNumberSearch.getText().isEmpty())) {
			labelOrderNumberSearch.setText(labelOrderNumberSearch.getText().substring(0, labelOrderNumberSearch.getText().length() - 1));
			labelOrderNumberSearch.repaint();
		}
	}
	
	@Override
	public void revalidateRecursive() {
		// Refreshes the order-count caption and puts both inputs back to their placeholders before
		// the base class revalidates the children.
		serverCountTextModel.modelDataChanged(new ModelChangedEvent(btnSrcServer, ModelChangedEvent.CHANGED_DATA));
		labelOrderNumberSearch.setText("  " + TextResources.getString("captions.order.number"));
		labelOrderNumberSearch.repaint();
		labelSearch.setText(TextResources.getString("captions.orders.search"));
		labelSearch.repaint();
		super.revalidateRecursive();
	}
	
	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}
	
	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	public boolean isSearchActive() {
		return false;
	}
	
	/**
	 * Shows the chosen entry's value in the combo, or the all caption when nothing is selected,
	 * then refetches page 0 and closes the filter popup.
	 */
	private void updateComboFilters(UiComboBox comboBox, StatusEntryModel model, String popupName) {
		PaysManager.StatusEntry c = model.getSelectedItem();
		if (c == null) {
			comboBox.setText(" " + TextResources.getString("captions.order.all"));
		} else {
			comboBox.setText(" " + c.value);
		}
		buildRequestAndFetch();
		navigator.hidePopup(popupName);
		comboBox.repaint();
	}
	
	/**
	 * Searches by number with no dates; if the filter panel is visible, its dates still apply. The
	 * keyboard closes only when at least one order came back.
	 */
	private void updateSearchOrderNumber() {
		System.out.println("updateSearchOrderNumber started");
		fetchServerOrders(labelOrderNumberSearch.getText(), null, null,
				false, 0, true, e -> {
					if (!ordersModel.orders.isEmpty()) {
						labelOrderNumberSearch.setSelected(false);
						navigator.hidePopup(POPUP_ORDER_NUMBER_KEYBOARD);
					}
				});
	}
	
	private Date getFromDate() {
		return UiUtils.stringToDate(editFrom.getText());
	}
	
	/**
	 * Returns the last millisecond of the to-day so orders created at any time that day fall
	 * inside the range; a label for some day gives that day at 23:59:59.999.
	 */
	private Date getToDate() {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(UiUtils.stringToDate(editTo.getText()));
		 calendar.set(Calendar.HOUR_OF_DAY, 23);
		 calendar.set(Calendar.MINUTE, 59);
		 calendar.set(Calendar.SECOND, 59);
		 calendar.set(Calendar.MILLISECOND, 999);
		 return calendar.getTime();
	}

	/**
	 * ONLY_MY_ORDERS sends this device's id and no shop list, ONLINE_SHOP_ORDERS sends a
	 * one-element shop list with the online shop id and no device, and ALL_ORDERS sends neither.
	 */
	private GetShopOrdersRequest setShopAndDeviceId(GetShopOrdersRequest request) {
		Integer deviceId = null;
		List<Integer> shopId = new ArrayList<>();
		
		switch (chosenOrderType) {
		case ONLY_MY_ORDERS:
			deviceId = config.getShop().getDeviceId();
			shopId = null;
			break;
		case ONLINE_SHOP_ORDERS:
			shopId.add(ShopInfoHelper.getOnlineShopId());
			deviceId = null;
			break;
		case ALL_ORDERS:
			deviceId = null;
			shopId = null;
		default:
			break;
		}
		
		request.shops = shopId;
		request.deviceId = deviceId;
		
		return request;
	}
	
	/**
	 * Builds a request for page pageNo with 30 orders per page; onlyRefunds adds a one-element
	 * list with a fixed code, though every call in this class passes false.
	 */
	private void fetchServerOrders(String number, Date from, Date to, boolean onlyRefunds,
		   int pageNo, boolean isForScreen, ActionListener action) {
		GetShopOrdersRequest request = new GetShopOrdersRequest(
				paysManager.getProfileId(), null, null, null, number, 
				from, to, 30, pageNo, onlyRefunds ? Arrays.asList(new String[]{"3"}) : null);
		request = setShopAndDeviceId(request);
		
		System.out.println("Date from " + from);
		System.out.println("Date to " + to);
		fetchServerOrders(request, isForScreen, action);
	}
	
	private void fetchServerOrders(GetShopOrdersRequest request, boolean isForScreen, ActionListener action) {
		Main.logger.debug("fetchServerOrders " + request);
		blockFetch = true;
									
		// The number field's placeholder is two spaces plus the caption. Callers pass any
		// non-empty text as the number, so this drops the number when it is only the placeholder.
		if (labelOrderNumberSearch.getText().equalsIgnoreCase("  " + TextResources.getString("captions.order.number"))
				&& labelOrderNumberSearch.getText().equals(request.longNumber)) {
			request.longNumber = null;
		}
		// With the panel shown, its dates, statuses and channel override what the caller put in
		// the request, including dates the caller left null.
		if (filters.isVisible()) {
			if (getFromDate() != null) {
				request.dateFrom = Utils.formatServerShortTime(getFromDate());
			}
			if (getToDate() != null) {
				request.dateTo = Utils.formatServerShortTime(getToDate());
			}
			if (paymentStatusModel.getSelectedItem() != null) {
				request.paymentStatuses = Arrays.asList(paymentStatusModel.getSelectedItem().id + "");
			}
			if (orderStatusModel.getSelectedItem() != null) {
				request.orderStatuses = Arrays.asList(orderStatusModel.getSelectedItem().id + "");
			}
			// The channel applies only for the local or all sources: the online caption narrows
			// shops to the online shop, the offline caption clears shops, and any other value
			// keeps setShopAndDeviceId's choice.
			if (channelModel.getSelectedItem() != null && (btnSrcLocal.isSelected() || btnSrcAll.isSelected())) {
				if (channelModel.getSelectedItem().value.equals(TextResources.getString("captions.online"))) {
					request.shops = Arrays.asList(ShopInfoHelper.getOnlineShopId());
				} else if (channelModel.getSelectedItem().value.equals(TextResources.getString("captions.offline"))){
					request.shops = null;
				}
			}
		}
		
		// The request runs off the UI thread; both the success and the exception callback clear
		// blockFetch.
		BackgroundOperation.runBackground(new BackgroundOperation<ShopOrdersResponse>() {
			@Override
			public ShopOrdersResponse run() throws Exception {
				return (ShopOrdersResponse) transactionManager.sendRequest(request);
			}
			
			@Override
			public void success(ShopOrdersResponse value) {
				if (isForScreen) {
					// Page 0 starts a new result and replaces the count, the rows and the total;
					// later pages only append.
					if (request.pageFrom == 0) {
						totalOrders = value.result.count;
						ordersModel.orders.clear();
						ordersModel.totalAmount = Double.valueOf(value.result.total_sum);
					}
					System.out.println("received totalOrders " + totalOrders);
					
					if (value.result.orders != null) {
						for (OrderStatusResponse.OrderInfo o : value.result.orders) {
							try {
								// The shown amount is sum less discount_sum when that is present;
								// for example "100.00" and "15.50" give 84.50.
								BigDecimal amount = new BigDecimal(o.sum);
								if (o.discount_sum != null && !o.discount_sum.isEmpty()) {
									amount = amount.subtract(new BigDecimal(o.discount_sum));
								}
								// The rating is taken from the first review, or 0 when there is
								// none.
								int rate_id = 0;
								if((o.reviews != null) && (o.reviews.length > 0)){
									rate_id = o.reviews[0].rating_id;
								}
								OrderInfoModel order = new OrderInfoModel(o, o.order_number, o.short_number, amount,
										o.orderStatus.lang_data, o.orderStatus.id, o.paymentStatus.lang_data, o.paymentStatus.id,
										Utils.parseServerShortDate(o.time_create_from_device), true, rate_id);
								order.setClient(o.client);
								order.setClientId(o.client_id);
								ordersModel.orders.add(order);
							} catch (ParseException e) {
								System.out.println(e);
							}
						}
					}
					// The scroll position is saved and restored around the model change so
					// appending a page does not jump the table back to the top.
					int scroll = panelTable.getScrollPosition();
					ordersModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
					OrdersScreen.this.getById("panel.table").revalidate();
					panelTable.setScrollPosition(scroll);
					panelTable.repaint();
				} else {
					// Search mode replaces the popup's results and shows the full sum, with no
					// discount, and the status titles.
					searchModel.searchResult.clear();
					if (value.result.orders != null) {
						for (OrderStatusResponse.OrderInfo o : value.result.orders) {
							try {
								OrderInfoModel order = new OrderInfoModel(o, o.order_number, o.short_number, new BigDecimal(o.sum),
										o.orderStatus.title, o.orderStatus.id, o.paymentStatus.title, o.paymentStatus.id,
										Utils.parseServerShortDate(o.time_create_from_device), true);
								order.setClient(o.client);
								order.setClientId(o.client_id);
								searchModel.searchResult.add(order);
							} catch (ParseException e) {}
						}
					}
					searchModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				}
				// Cleared before the callback so the callback may start another fetch, as
				// updateSearch does.
				blockFetch = false;
				if (action != null) {
					action.actionPerformed(null);
				}
			}
			
			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
				blockFetch = false;
			}
		});
	}
	
	/**
	 * Selects only the active field, and only if it is enabled. It clears that field's placeholder
	 * so typing starts empty, then shows the matching keyboard and hides the other.
	 */
	private void updateInputs(UiLabel active) {
		labelSearch.setSelected(active == labelSearch && labelSearch.isEnabled());
		labelOrderNumberSearch.setSelected(active == labelOrderNumberSearch && labelOrderNumberSearch.isEnabled());
		
		if (active == labelSearch) {
			if (labelSearch.getText().equalsIgnoreCase(TextResources.getString("captions.orders.search"))) {
				labelSearch.setText("");
			}
			labelSearch.repaint();
		} else if (active == labelOrderNumberSearch){
			if (labelOrderNumberSearch.getText().equalsIgnoreCase("  " + TextResources.getString("captions.order.number"))) {
				labelOrderNumberSearch.setText("");
			}
			labelOrderNumberSearch.repaint();
		}
		
		if (active == labelSearch) {
			navigator.showPopup(POPUP_ORDERS_KEYBOARD);
			navigator.hidePopup(POPUP_ORDER_NUMBER_KEYBOARD);
		} else {
			navigator.hidePopup(POPUP_ORDERS_KEYBOARD);
			navigator.showPopup(POPUP_ORDER_NUMBER_KEYBOARD);
		}
	}
	
	/**
	 * Tries up to three queries in turn with the typed text, each started from the previous one's
	 * callback only when that one found nothing. The first hit opens the result popup, focuses its
	 * found item and deselects the field; empty text or the placeholder just closes the popup.
	 */
	private void updateSearch() {
		if(!labelSearch.getText().isEmpty() && !labelSearch.getText().equals(TextResources.getString("captions.orders.search"))) {
			navigator.hidePopup(POPUP_ORDER_SEARCH_RESULT);
			fetchServerOrders(labelSearch.getText(), null, null, false, 0, false, e1->{
				if(searchModel.getCloneCount() > 0) {
					navigator.showPopup(POPUP_ORDER_SEARCH_RESULT);
					changeFocus((UiComponent)navigator.getPopup(POPUP_ORDER_SEARCH_RESULT).getById(FOUND_ITEM));
					labelSearch.setSelected(false);
				} else {
					// The second and third tries use other request shapes built from the same
					// text.
					fetchServerOrders(new GetShopOrdersRequest(paysManager.getProfileId(), new ArrayList<>(), null, labelSearch.getText(), null), false, e2->{
						if(searchModel.getCloneCount() > 0) {
							navigator.showPopup(POPUP_ORDER_SEARCH_RESULT);
							changeFocus((UiComponent)navigator.getPopup(POPUP_ORDER_SEARCH_RESULT).getById(FOUND_ITEM));
							labelSearch.setSelected(false);
						} else {
							fetchServerOrders(new GetShopOrdersRequest(paysManager.getProfileId(), labelSearch.getText()), false, e3->{
								if(searchModel.getCloneCount() > 0) {
									navigator.showPopup(POPUP_ORDER_SEARCH_RESULT);
									changeFocus((UiComponent)navigator.getPopup(POPUP_ORDER_SEARCH_RESULT).getById(FOUND_ITEM));
									labelSearch.setSelected(false);
								}
							});
						}
					});
				}
			});
		}else {
			navigator.hidePopup(POPUP_ORDER_SEARCH_RESULT);
		}
	}
	
	/**
	 * Lets updateComboFilters read the selected status entry from any of the three filter models.
	 */
	public static interface StatusEntryModel {

		net.garvetra.tso.core.PaysManager.StatusEntry getSelectedItem(); 
		
	}
	/**
	 * Mirrors the shared new-orders count model into a toggle button caption; it registers itself
	 * as a listener when built and rewrites the caption on every change.
	 */
	public class ServerNewOrdersCount extends DefaultUiModel implements ModelDataListener {
		
		private NewOrdersCountModel ordersModel;
		private UiToggleButton buttonForText;
		
		public ServerNewOrdersCount(UiToggleButton buttonForText) {
			this.buttonForText = buttonForText;
			this.ordersModel = Models.findModel(NewOrdersCountModel.class);
			this.ordersModel.addModelDataListener(this);
			this.buttonForText.setText(TextResources.getString("captions.orders.is", ordersModel.getText()));
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			buttonForText.setText(TextResources.getString("captions.orders.is", ordersModel.getText()));
		}
	}
}
