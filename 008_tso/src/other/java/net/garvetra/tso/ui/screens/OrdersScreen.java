/*
 * Shows a paged, filterable list of shop orders fetched from the server and opens the order check
 * screen when a row is tapped. The search field, the two date labels with their day-shift buttons
 * and calendar popups, and the type and source toggles all feed refreshOrders. refreshOrders
 * requests page 0 and replaces the list; the scroll listener asks for the next page and appends to
 * it. The listener, the request callbacks and the row model share totalOrders, blockFetch and
 * fetchGeneration. showScreen must run first, since it fills the controls from the context before
 * the first request.
 */
package net.garvetra.tso.ui.screens;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.events.ItemScrollEvent;
import net.garvetra.tso.ui.events.ItemScrollListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.OrdersViewContext;

@UiTsoPanel("screen.orders")
public class OrdersScreen extends BaseScreen<OrdersViewContext> implements KeyboardListener {
    /**
     * Rows asked for per server request; dividing the loaded row count by it gives the next page
     * index.
     */
    public static final int PAGE_SIZE = 30;

    @UiPanelComponent(id = "crumbs.leftArrow")
    private UiLabel labelBackArrow;
    @UiPanelComponent(id = "crumbs.back")
    private UiLabel labelBack;

    @UiPanelComponent(id = "edit.search")
    private UiTextField editSearch;
    @UiPanelComponent(id = "label.search")
    private UiLabel labelSearchIcon;

    @UiPanelComponent(id = "edit.from")
    private UiLabel editFrom;
    @UiPanelComponent(id = "edit.to")
    private UiLabel editTo;

    @UiPanelComponent(id = "btn.type.all")
    private UiToggleButton btnTypeAll;
    @UiPanelComponent(id = "btn.type.refunds")
    private UiToggleButton btnTypeRefunds;
    @UiPanelComponent(id = "btn.src.local")
    private UiToggleButton btnSrcLocal;
    @UiPanelComponent(id = "btn.src.server")
    private UiToggleButton btnSrcServer;

    @UiPanelComponent(id = "panel.table")
    private UiVScrollPanel panelTable;

    @UiModel
    private OrdersModel ordersModel;

    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private TransactionManager transactionManager;

    /**
     * Order count the server reports for the whole current filter, not just the loaded pages;
     * scrolling stops fetching once the loaded rows reach it.
     */
    private int totalOrders;
    /**
     * True while a server request is in flight, so scroll events cannot start a second one. Both
     * success and exception of the latest request clear it.
     */
    private boolean blockFetch;
    /**
     * Incremented for each server request; responses of earlier requests are ignored.
     */
    private int fetchGeneration;

    /**
     * On-screen keyboard popup for the search field; its erase and set buttons are wired in the
     * constructor.
     */
    private TsoPanel popupSearch;

    /**
     * Wires every control to a handler that ends in refreshOrders, so any filter change reloads
     * the list from page 0.
     */
    public OrdersScreen() {
        super(TsoScreen.orders);

        ActionListener actBack = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        };

	    labelBack.addActionListener(actBack);
	    labelBackArrow.addActionListener(actBack);

	    ((UiButton)getById("btn.from.left")).addActionListener(new DateShifter(editFrom, -1));
	    ((UiButton)getById("btn.from.right")).addActionListener(new DateShifter(editFrom, 1));

	    ((UiButton)getById("btn.to.left")).addActionListener(new DateShifter(editTo, -1));
	    ((UiButton)getById("btn.to.right")).addActionListener(new DateShifter(editTo, 1));

	    // One handler for all four toggles, since each of them changes the request filters.
	    ActionListener actRecalcList = new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			    refreshOrders();
		    }
	    };

	    btnSrcLocal.addActionListener(actRecalcList);
	    btnSrcServer.addActionListener(actRecalcList);
	    btnTypeAll.addActionListener(actRecalcList);
	    btnTypeRefunds.addActionListener(actRecalcList);

	    // Loads the next page once the list is scrolled past the loaded items
	    panelTable.addItemScrollListener(new ItemScrollListener() {
		    @Override
		    public void itemScrolled(ItemScrollEvent e) {
			    // A scroll event during a pending request is dropped here; the next scroll after
			    // the response arrives checks again.
			    if (!blockFetch) {
				    // True when the visible window runs past the last loaded row: with 30 loaded,
				    // top item 25 and 6 visible, 25 + 6 = 31 > 30.
				    if (e.getNewItem() + e.getVisibleItems() > ordersModel.getTotalItems()) {
					    if (ordersModel.getTotalItems() < totalOrders) {
						    // Page index is loaded rows / PAGE_SIZE, so 30 loaded rows ask for
						    // page 1 and 60 ask for page 2; a partly filled page would be asked
						    // for again.
						    fetchServerOrders(editSearch.isVisible() && !editSearch.getText().isEmpty() ? editSearch.getText() : null,
								    getFromDate(), getToDate(), btnTypeRefunds.isSelected(), btnSrcLocal.isSelected(), ordersModel.getTotalItems() / PAGE_SIZE);
					    }
				    }
			    }
		    }
	    });

        labelSearchIcon.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshOrders();
		        changeFocus(labelSearchIcon);
            }
        });
        // The first activation only opens the keyboard popup and moves focus here; a second one,
        // made while the field already has focus, runs the search.
        editSearch.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getCurrentFocus() == editSearch) {
                    refreshOrders();
                } else {
	                MainFrame.getInstance().showPopup("popup.orders.keyboard");
                    changeFocus(editSearch);
                }
            }
        });

	    // Typed characters reach onCharacterTyped and onBackspace on this screen; they edit the
	    // text without searching until the set button, the search icon or the field's second
	    // activation.
	    popupSearch = (TsoPanel)navigator.getPopup("popup.orders.keyboard");
	    new KeyboardHelper(this, popupSearch, config.getMainLanguage(), true);
	    ((UiButton)popupSearch.getById("btn.erase")).addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			    editSearch.setText("");
			    refreshOrders();
			    MainFrame.getInstance().hidePopup("popup.orders.keyboard");
		    }
	    });
	    ((UiButton)popupSearch.getById("btn.set")).addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			    MainFrame.getInstance().hidePopup("popup.orders.keyboard");
			    refreshOrders();
		    }
	    });

	    // The handler's getDate gives the calendar the date now shown in the label; setDate writes
	    // the chosen date back and reloads.
	    final CalendarHelper dateFromHelper = new CalendarHelper((TsoPanel)navigator.getPopup("popup.orders.calendar.from"), new CalendarHelper.CalendarHelperHandler() {
		    @Override
		    public void setDate(Date d) {
			    editFrom.setText(dateToString(d));
			    OrdersScreen.this.editFrom.repaint();
			    refreshOrders();
		    }

		    @Override
		    public Date getDate() {
			    return stringToDate(editFrom.getText());
		    }
	    });

	    editFrom.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			    dateFromHelper.show();
			    changeFocus(editFrom);
		    }
	    });

	    final CalendarHelper dateToHelper = new CalendarHelper((TsoPanel)navigator.getPopup("popup.orders.calendar.to"), new CalendarHelper.CalendarHelperHandler() {
		    @Override
		    public void setDate(Date d) {
			    editTo.setText(dateToString(d));
			    OrdersScreen.this.editTo.repaint();
			    refreshOrders();
		    }

		    @Override
		    public Date getDate() {
			    return stringToDate(editTo.getText());
		    }
	    });

	    editTo.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			    dateToHelper.show();
			    changeFocus(editTo);
		    }
	    });
    }

    /**
     * Any text in the search field becomes the order number filter; an empty field sends null so
     * no number filter applies. The local toggle limits results to this device.
     */
    protected void refreshOrders() {
        fetchServerOrders(!editSearch.getText().isEmpty() ? editSearch.getText() : null, getFromDate(), getToDate(), btnTypeRefunds.isSelected(), btnSrcLocal.isSelected(), 0);
    }

    private void fetchLocalOrders(String number, Date from, Date to, boolean onlyRefunds) {
        ordersModel.orders.clear();
        Gson gson = new Gson();
        try (Connection c = TerminalDatabase.getConnection()) {
            String sql = "select json, status, server_order_status from api_orders where order_date between ? and ?";
            if (onlyRefunds) {
                sql += " and type_id=3";
            }
            if (number != null) {
                sql += " and order_number like ?";
            }
            try (PreparedStatement pstmt = c.prepareStatement(sql)) {
                pstmt.setDate(1, new java.sql.Date(from.getTime()));
                pstmt.setDate(2, new java.sql.Date(to.getTime()));
                if (number != null) {
                    pstmt.setString(3, "%" + number + "%");
                }
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        SyncOrdersRequest.OrderInfo order = gson.fromJson(rs.getString(1), SyncOrdersRequest.OrderInfo.class);
                        try {
                            ordersModel.orders.add(new OrderInfo(order.order_number, order.short_number, order.sum, paysManager.getOrderStatusTitle(rs.getInt(3)),
                                    paysManager.getPaymentStatusTitle(order.payment_status_id), order.payment_status_id, Utils.parseServerShortDate(order.time_create), rs.getInt(2)==1));
                        } catch (ParseException e) {
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }
        Collections.sort(ordersModel.orders, (a, b) -> {
            return b.creationDate.compareTo(a.creationDate);
        });
        ordersModel.fireModelChanged(1);
        panelTable.revalidate();
    }

    /**
     * Sends one page request in the background; pageNo 0 replaces the list and a higher page
     * appends to it. onlyThisCashier passes this shop's device id and onlyRefunds passes type "3";
     * otherwise both are null, so neither filter applies.
     */
    private void fetchServerOrders(String number, Date from, Date to, boolean onlyRefunds, boolean onlyThisCashier, int pageNo) {
        blockFetch = true;
        // Each request takes a new generation number, so a newer refresh makes the callbacks of
        // any older pending request return without effect.
        final int generation = ++fetchGeneration;
        BackgroundOperation.runBackground(new BackgroundOperation<ShopOrdersResponse>() {
            @Override
            public ShopOrdersResponse run() throws Exception {
                return (ShopOrdersResponse)transactionManager.sendRequest(new GetShopOrdersRequest(
                        paysManager.getProfileId(),
                        config.getShop().getId(),
                        onlyThisCashier ? Integer.valueOf(config.getShop().getDeviceId()) : null,
                        number,
                        from,
                        to,
                        PAGE_SIZE,
                        pageNo,
                        onlyRefunds ? "3" : null
                ));
            }

            @Override
            public void success(ShopOrdersResponse value) {
                // A superseded response is dropped and leaves blockFetch unchanged, because the
                // newer request still owns it.
                if (generation != fetchGeneration) {
                    return;
                }
                totalOrders = value.result.count;
                // Only the first page clears the list; later pages add to the rows already loaded.
                if (pageNo == 0) {
                    ordersModel.orders.clear();
                }
                // An empty result can arrive with a null order list; then only the count is
                // updated.
                if (value.result.orders != null) {
	                for (ShopOrdersResponse.Order o : value.result.orders) {
		                // Every server row is marked synced, so it is drawn enabled. A row whose
		                // device creation time fails to parse is left out of the list.
		                try {
			                ordersModel.orders.add(new OrderInfo(o.order_number, o.short_number, new BigDecimal(o.sum), o.orderStatus.title, o.paymentStatus.title, o.paymentStatus.id,
					                Utils.parseServerShortDate(o.time_create_from_device), true));
		                } catch (ParseException e) {
		                }
	                }
                }
	            // The scroll position is read before the model change and set again afterwards, so
	            // appending a page keeps the list where the user left it.
	            int scroll = panelTable.getScrollPosition();
               	ordersModel.fireModelChanged(1);
                getById("panel.table").revalidate();
	            panelTable.setScrollPosition(scroll);
                panelTable.repaint();
	            // Cleared only after the rows are in the model, so the scroll listener sees the
	            // new item count before it can start the next page.
	            blockFetch = false;
            }

            @Override
            public void exception(Exception e) {
                // Errors from a superseded request are not shown; only the latest one reports and
                // releases the fetch lock.
                if (generation != fetchGeneration) {
                    return;
                }
				MainFrame.displayErrorMessage(TextResources.getString("captions.checkOrder"), e);
                blockFetch = false;
            }
        });
    }

    /**
     * Captures the current filters so the screen can be rebuilt later; type is refund whenever the
     * all toggle is not selected.
     */
    @Override
    public OrdersViewContext getCurrentContext() {
        return new OrdersViewContext(editSearch.getText().isEmpty() ? null : editSearch.getText(), getFromDate(), getToDate(),
                btnSrcLocal.isSelected(), btnTypeAll.isSelected() ? OrdersViewContext.Type.all : OrdersViewContext.Type.refund);
    }

    @Override
    public void showScreen(OrdersViewContext context) {
        super.showScreen(context);
        // Server source is selected only when the device is not limited to its own orders and the
        // context does not ask for local only; local is always the opposite.
        btnSrcServer.setSelected(!paysManager.getDeviceInfo().own_orders && !context.isOnlyLocal());
        btnSrcLocal.setSelected(!btnSrcServer.isSelected());

        // On a device limited to its own orders both source toggles are hidden, and local stays
        // selected, so every request carries the device id.
        if (paysManager.getDeviceInfo().own_orders) {
            btnSrcLocal.setVisible(false);
            btnSrcServer.setVisible(false);
        } else {
            btnSrcLocal.setVisible(true);
            btnSrcServer.setVisible(true);
        }

	    btnTypeAll.setSelected(context.getType() == OrdersViewContext.Type.all);
	    btnTypeRefunds.setSelected(context.getType() == OrdersViewContext.Type.refund);

	    editFrom.setText(dateToString(context.getFrom()));
	    editTo.setText(dateToString(context.getTo()));
	    editSearch.setText(context.getSearch() != null ? context.getSearch() : "");
	    revalidateRecursive();
	    // Loads page 0 only after all controls hold the context values, because refreshOrders
	    // reads its filters from them.
	    refreshOrders();
    }

    /**
     * Uses the default locale's short date style, which stringToDate also parses, so a label's
     * text can round-trip through both.
     */
    private String dateToString(Date date) {
	    DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
        return fmt.format(date);
    }
    /**
     * Unparseable text falls back to the current moment, so a date label always yields a usable
     * filter date.
     */
    private Date stringToDate(String text) {
        DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
	    try {
		    return fmt.parse(text);
	    } catch (java.text.ParseException e) {
		    return new Date();
	    }
    }
    private Date getFromDate() {
        return stringToDate(editFrom.getText());
    }
    /**
     * Moves the end date to 23:59:59.999 of its day, so orders made at any time on the last day
     * fall inside the range.
     */
    private Date getToDate() {
        GregorianCalendar calendar = new GregorianCalendar();
	    calendar.setTime(stringToDate(editTo.getText()));
	    calendar.set(Calendar.HOUR_OF_DAY, 23);
	    calendar.set(Calendar.MINUTE, 59);
	    calendar.set(Calendar.SECOND, 59);
	    calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

	/**
	 * Characters are accepted only while the search field has focus; the list is not reloaded on
	 * each keystroke.
	 */
	@Override
	public void onCharacterTyped(char ch) {
		if (getCurrentFocus() == editSearch) {
			editSearch.setText(editSearch.getText() + ch);
			editSearch.repaint();
		}
	}

	@Override
	public void onBackspace() {
		// An empty field is left as is, so substring never gets a negative end index.
		if (getCurrentFocus() == editSearch) {
			if (!editSearch.getText().isEmpty()) {
				editSearch.setText(editSearch.getText().substring(0, editSearch.getText().length() - 1));
				editSearch.repaint();
			}
		}
	}

	/**
	 * Moves the date in a label by add days and reloads; the constructor uses -1 and +1 for the
	 * arrow buttons.
	 */
	private class DateShifter implements ActionListener {
		private UiLabel label;
		private int add;

		public DateShifter(UiLabel label, int add) {
			this.label = label;
			this.add = add;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(stringToDate(label.getText()));
			// Calendar.add carries across month and year ends, so stepping back one day from the
			// first of a month lands on the last day of the month before.
			calendar.add(Calendar.DATE, add);
			label.setText(dateToString(calendar.getTime()));
			label.repaint();
			refreshOrders();
		}
	}

	/**
	 * Row model for the order table; its orders list is filled by OrdersScreen and read here to
	 * build each visible row panel.
	 */
	@UiModel("cashier.orders.table")
    public static class OrdersModel extends DefaultScrollableModel {
        private List<OrderInfo> orders = new ArrayList<>();

        @UiAutowire
        private CurrencyManager currencyManager;

        @UiAutowire
        private ScreenNavigator navigator;

        /**
         * Counts loaded rows only; the scroll logic compares this with totalOrders to decide
         * whether more pages exist.
         */
        @Override
        public int getTotalItems() {
            return orders.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            OrderInfo order = orders.get(nItem);
            TsoPanel panel = (TsoPanel)component;

	        // Formats amounts in the main currency with exactly its default fraction digits; with
	        // two digits, 12.5 is shown as 12.50 in the default locale's style.
	        NumberFormat fmt = NumberFormat.getCurrencyInstance();
            fmt.setCurrency(currencyManager.getMainCurrency());
            fmt.setMinimumFractionDigits(currencyManager.getMainCurrency().getDefaultFractionDigits());
            fmt.setMaximumFractionDigits(currencyManager.getMainCurrency().getDefaultFractionDigits());

            UiLabel labelNumber = (UiLabel)panel.getById("label.number");
            UiLabel labelAmount = (UiLabel)panel.getById("label.amount");
            UiLabel labelState = (UiLabel)panel.getById("label.state");
            UiLabel labelPayState = (UiLabel)panel.getById("label.payState");
            UiLabel labelTime = (UiLabel)panel.getById("label.time");

            labelNumber.setText(order.orderNumber);
            labelAmount.setText(fmt.format(order.amount));
            labelState.setText(order.orderStatusTitle != null ? order.orderStatusTitle : "-");
            labelPayState.setText(order.paymentStatusTitle != null ? order.paymentStatusTitle : "-");
            labelTime.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(order.creationDate));

            // Rows not marked synced are shown disabled.
            labelNumber.setEnabled(order.synced);
            labelAmount.setEnabled(order.synced);
            labelState.setEnabled(order.synced);
            labelPayState.setEnabled(order.synced);
            labelTime.setEnabled(order.synced);

            // Payment status id 3 gets a red background and id 2 a green one; any other id makes
            // the label non-opaque, so a reused row panel does not keep an earlier colour.
            if (order.orderPayStatusId == 3) {
                labelPayState.setOpaque(true);
                labelPayState.setBackground(Color.RED);
            } else if (order.orderPayStatusId == 2) {
                labelPayState.setOpaque(true);
                labelPayState.setBackground(Color.GREEN);
            } else {
                labelPayState.setOpaque(false);
            }

            // Both order numbers travel in the action command, joined by a pipe, so one listener
            // serves every component of the row.
            Utils.setClickListenerForAll(panel, order.shortNumber + "|" + order.orderNumber, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The pipe is escaped because split takes a regular expression; token 0 is the
                    // short number and token 1 the full order number.
                    String [] tokens = e.getActionCommand().split("\\|");
                    navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(tokens[0], tokens[1]));
                }
            });
        }

	    @Override
	    public void updateComponentState(int nItem, UiComponent component) {
	    }
    }

    /**
     * Holds one list row as shown in the table; orderPayStatusId chooses the payment status colour
     * and synced chooses enabled or disabled labels.
     */
    private static class OrderInfo {
        private String orderNumber;
        private String shortNumber;
        private BigDecimal amount;
        private String orderStatusTitle;
        private int orderPayStatusId;
        private String paymentStatusTitle;
        private Date creationDate;
        private boolean synced;

        /**
         * The payment status title comes before its id here, while the field order lists the id
         * first.
         */
        public OrderInfo(String orderNumber, String shortNumber, BigDecimal amount, String orderStatusTitle, String paymentStatusTitle, int orderPayStatusId, Date creationDate, boolean synced) {
            this.orderNumber = orderNumber;
            this.shortNumber = shortNumber;
            this.amount = amount;
            this.orderStatusTitle = orderStatusTitle;
            this.paymentStatusTitle = paymentStatusTitle;
            this.creationDate = creationDate;
            this.synced = synced;
            this.orderPayStatusId = orderPayStatusId;
        }
    }
}
