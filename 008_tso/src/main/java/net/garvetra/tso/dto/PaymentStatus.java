/*
 * Lists the outcomes a payment can have, from unknown to refused.
 */
package net.garvetra.tso.dto;

public enum PaymentStatus {
	unknown,
	orderNotPaid,
	inProcess,
	success,
	refused
}
