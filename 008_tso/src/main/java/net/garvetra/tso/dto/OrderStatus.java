/*
 * Lists the states an order can be in, from unknown to cancelled.
 */
package net.garvetra.tso.dto;

public enum OrderStatus {
	unknown,
	paid,
	notPaid,
	cancelled
}
