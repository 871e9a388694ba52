package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Обработчик приёма денег от клиента
 *
 */
public interface CashInListener {

	/**
	 * Called with each amount the client inserts, in its currency.
	 */
	public void cashInserted(Currency currency, BigDecimal amount);

}
