package net.garvetra.tso.hw.pump;

import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

/**
 * Интерфейс управления насосом, который заливает воду в тару.
 */
public interface PumpFiller extends PeripheralDevice {

    /**
     * Only two states exist: READY when a fill command can be accepted and NO_LINK otherwise.
     * Dummy always reports READY, while PiPump reports NO_LINK until its connection thread is
     * running.
     */
    enum State {
        READY, NO_LINK
    }

    /**
     * Открыть с устройством соединение.
     * @throws DeviceNotFoundException - если устройство не найдено или не задан его адрес
     */
    void open() throws DeviceNotFoundException;

    /** Закрыть подключение. */
    void close();

    /**
     * Включить насос. Вызов асинхронный. Обратные вызовы listener-а происходят в
     * другом потоке.
     * @param ml - количество в мл.
     * @param timeout - время таймаута в секундах.
     * @param listener - обратные вызовы в двух случаях:
     * <ul>
     *     <li>fillStarted/fillStopped(false) - тара наполнена, насос выключен - тогда параметром передается <b>false</b></li>
     *     <li>fillStopped(true) - произошел таймаут, насос выключен.</li>
     * </ul>
     */
    void fill (int ml, int timeout, PumpFillerProcessListener listener);

    /** @return Состояние устройства. */
    State getState();

    /** Обратные вызовы для процесса заполнения тары. */
    interface PumpFillerProcessListener {
        /** Начался процесс заполнения тары. */
        void fillStarted();
        /**
         * Процесс закончился.
         * @param timeout - если <b>true</b> - то процесс закончился по таймауту.
         */
        void fillStopped(boolean timeout);
        /**
         * Информирование о проценте заполнения.
         * @param percent - процент наполнения, в диапазоне 0-100.
         */
        void fillProcess(int percent);
    }
}
