/*
 * Screen context for an orders list: search text, a date range, which orders to include, and
 * whether to show all orders or refunds.
 */
package net.garvetra.tso.ui.screens.context;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.garvetra.tso.ui.screens.OrdersScreen;

public class OrdersViewContext implements ScreenContext {
    private Date from;
	private Date to;
	private OrdersScreen.OrderType orderType;
	private Type type;
	private String search;

	public enum Type {all, refund}
	public OrdersViewContext(String search, Date from, Date to, OrdersScreen.OrderType orderType, Type type) {
		this.from = from;
		this.to = to;
		this.orderType = orderType;
		this.type = type;
		this.search = search;
	}

	/**
	 * Defaults to today in the local time zone, from 00:00:00.000 to 23:59:59.999, ONLY_MY_ORDERS,
	 * all types, and a null search.
	 */
	public OrdersViewContext() {
		GregorianCalendar  calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// getTime returns a new Date, so resetting the calendar below leaves from unchanged.
		from = calendar.getTime();

		// Only time fields change, so to falls on the same day as from.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		to = calendar.getTime();
		orderType = OrdersScreen.OrderType.ONLY_MY_ORDERS;
		type = Type.all;
	}

	public Date getFrom() {
		return from;
	}

	public Date getTo() {
		return to;
	}

	public OrdersScreen.OrderType getOrderType() {
		return orderType;
	}

	public Type getType() {
		return type;
	}

	public String getSearch() {
		return search;
	}
}
