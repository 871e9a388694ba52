/*
 * Callbacks reporting accepted money: an amount credited via a pay-in device, or an amount stored
 * in a payout device.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.util.Currency;

import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.dto.PayoutDeviceType;

/**
 * Контроллер приёма денег
 *
 */
public interface CashInController {
	public void cashCredited(Currency curr, BigDecimal amount, PayInDeviceType device);

	void cashStoredInPayout(Currency curr, BigDecimal amount, PayoutDeviceType device);
}
