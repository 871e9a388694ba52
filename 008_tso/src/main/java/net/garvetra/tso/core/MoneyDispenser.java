package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.dto.PayoutDeviceType;

/**
 * Интерфейс для всех выдающих устройств
 *
 */
public interface MoneyDispenser {

    /**
     * Возвращает в виде списка доступные диноминалы
     * @return Доступные номиналы
     */
    List<BigDecimal> getPayOutValues();

    /**
     * Возвращает валюту, в которой выдаются данные банкноты
     * @return Валюта
     */
    Currency getPayOutCurrency();

    /**
     * Выдает банкноты. Возвращает количество фактически выданных банкнот.
     * @param initialAmount Сколько планируется выдать
     * @param amount Сколько требуется выдать
     * @return Сколько фаелтически выдал
     */
    int dispense(BigDecimal initialAmount, int amount);

    /**
     * Возвращает тип обслуживаемого устройства выдачи
     * @return Тип устройства выдачи
     */
    PayoutDeviceType getPayoutDeviceType();

    /**
     * Имя устройства выдачи (модель)
     * @return Текстовое имя устройства
     */
    String getName();
}
