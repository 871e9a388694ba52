package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Callback for the outcome of a dispense; issued may differ from requested.
 */
public interface MoneyDispenseListener {

    /**
     * Финальный отчет о выдаче банкнот
     * @param currency Валюта, в которой выдавалось
     * @param requested Запрошено выдать
     * @param issued Реально выдано
     */
    void dispensingComplete(Currency currency, BigDecimal requested, BigDecimal issued);
}
