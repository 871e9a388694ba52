package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.PosTerminal;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Точка входа для операций эквайринга
 * 
 */
@StopperModule(isStopper = false)
public class AcquiringManager implements AppModule {
    @UiAutowire
    private PosConfiguration config;
    private PosTerminal driver;
    @UiAutowire
    private ProgressWindow progress;
    @UiAutowire
    private ServerNotificator notificator;
    @UiAutowire(requiredOnStart = false)
    private PrintManager printManager;
    private boolean pinpadOnline;
    @UiAutowire
    private TelemetryAndMaintananceManager telemetryMan;
    NumberFormat formatter;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void preStartModule() {
        // Reserves the one progress step that startModule always completes, even when acquiring is
        // disabled or the terminal fails to open.
        progress.addSteps(1);
    }

    /**
     * Запуск модуля. Производится инициализация терминала, однако она может и
     * не удаться. В этом случае устройство можно инициализировать позже через
     * checkAndRestart()
     */
    @Override
    public void startModule() throws ConfigurationException {
        XmlAcquiring xmlAcquring = config.getAcquiring();
        if (xmlAcquring != null && xmlAcquring.isEnabled()) {
            progress.setProgressText(this, TextResources.getString("progress.pinpad_init"));
            // A failed start does not abort the module: the driver stays null and the next
            // operation retries it through checkAndRestart.
            startAcquiring(xmlAcquring);
            if (pinpadOnline)
                notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.normal_mode,
                        LogDeviceRequest.Condition.ok);
            else
                sendInfoAboutErrorToServer();
        }
        // Set even when acquiring is disabled; printSlip formats the amount with it, so slips can
        // only be printed after startModule has run.
        formatter = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
        progress.stepIt();
    }

    @SuppressWarnings("unchecked")
    private void startAcquiring(XmlAcquiring xmlAcquring) {
        try {
            // The driver is looked up by its simple class name inside the drivers package. It must
            // implement PosTerminal and have a public constructor taking XmlAcquiring.
            Class<PosTerminal> clazz = (Class<PosTerminal>) Class
                    .forName("net.garvetra.tso.hw.acquiring.drivers." + xmlAcquring.getDriverClassName());
            driver = clazz.getConstructor(XmlAcquiring.class).newInstance(xmlAcquring);
            driver.open();
            // Marked online only after open() succeeds; any failure below leaves both driver null
            // and pinpadOnline unchanged.
            pinpadOnline = true;
        } catch (DeviceNotFoundException | AcquiringException e) {
            Main.logger.warn("POS Terminal {} not detected", xmlAcquring.getDriverClassName());
            driver = null;
        } catch (Exception e) {
            Main.logger.error("Error instantiating POS terminal driver", e);
            driver = null;
        }
    }

    /**
     * Остановка модуля. Корректное закрытие всех сущностей
     */
    @Override
    public void stopModule() {
        if (driver != null) {
            driver.close();
        }
    }

    /**
     * Признак того, что драйвер эквайринга загружен. Не означает, однако, что
     * оборудование на месте
     * 
     * @return true, если поддержка эквайринга есть
     */
    public boolean isAcquiringSupported() {
        return driver != null;
    }

    /**
     * Признак того, в конфигурации эквайринг указан и включен
     * 
     * @return true, если эквайринг указан и включен
     */
    public boolean isInstalled() {
        return config.getAcquiring() != null && config.getAcquiring().getDriverClassName() != null
                && config.getAcquiring().isEnabled();
    }

    /**
     * Попытка заново запустить терминал, если драйвер не загружен.
     */
    private void checkAndRestart() throws AcquiringException {
        // An error is reported before the retry, so a successful restart is followed by the
        // normal_mode notice below.
        if (driver == null) {
            sendInfoAboutErrorToServer();
            startAcquiring(config.getAcquiring());
            if (driver == null)
                throw new AcquiringException("No POS terminal set");
        }
        // Sent on every call, not only after a restart.
        notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.normal_mode,
                LogDeviceRequest.Condition.ok);
    }

    /**
     * Выполнение операции продажи.
     * 
     * @param listener
     *            Лисенер изменения состояния операции, используется для
     *            отображения хода выполнения операции в UI
     * @param amount
     *            Сумма покупки
     * @param currency
     *            Валюта платежа
     * @param invoiceId
     *            Идентификатор покупки
     * @throws AcquiringException
     */
    public void startSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId)
            throws AcquiringException {
        logger.info("Processing sail, amount {}", amount);
        try {
            checkAndRestart();
            driver.startSaleSession(listener, amount, currency, invoiceId);
            // The ok notice is sent only on an offline-to-online transition, so repeated
            // successful sales do not repeat it.
            if (!pinpadOnline) {
                pinpadOnline = true;
                notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.normal_mode,
                        LogDeviceRequest.Condition.ok);
            }
        } catch (AcquiringException e) {
            // Any terminal failure marks the pinpad offline and reports it before rethrowing to
            // the caller.
            if (pinpadOnline)
                pinpadOnline = false;
            sendInfoAboutErrorToServer();
            throw e;
        }
    }

    /**
     * Корректное закрытие сессии, для тех типов эквайринга. которые требуют
     * взаимодействия с устройством для корректного завершения операции
     */
    public void stopSession() {
        if (driver == null) return;
        driver.stopSession();
    }

    /**
     * Возврат названия модели эквайринга (в том числе для вывода на UI)
     * 
     * @return название модели или null, если драйвер не загружен
     */
    public String getPinpadModel() {
        if (driver == null) return null;
        return driver.getModelName();
    }

    /**
     * Требуется ли закрытие дня на терминале
     * 
     * @return истина, если закрытие требуется
     */
    public boolean isSettlementRequired() {
        if (driver == null) return false;
        return driver.isSettlementRequired();
    }

    /**
     * Выполнить банковское закрытие дня на терминале
     * 
     * @throws AcquiringException
     */
    public void doSettlement() throws AcquiringException {
        // Does nothing when no driver is loaded or the terminal reports that no settlement is due.
        if (driver != null && driver.isSettlementRequired()) {
            driver.doSettlement();
        }
    }

    /**
     * Может ли конкретная реализация отменять прерванные сессии. Если драйвер
     * не загружен, возвращается истина.
     * 
     * @return истина, если отмена сессии возможна
     */
    public boolean canCancelSession() {
        // Without a driver there is no session to keep, so cancelling is reported as possible.
        return driver == null ? true : driver.canCancelSession();
    }

    /**
     * Отменяет транзакцию по заданным реквизитам отмены.
     * 
     * @param listener
     *            Лисенер изменения состояния операции, используется для
     *            отображения хода выполнения операции в UI
     * @param slipFields
     *            Набор полей из предыдущего чека
     * @param currency
     *            Валюта платежа
     * @param originalAmount
     *            Стоимость исходной покупки
     * @param cancellingAmount
     *            Сумма возврата
     * @throws AcquiringException
     */
    public void refundTransaction(AcquringListener listener, Map<SlipField, String> slipFields,
            Currency currency, BigDecimal originalAmount, BigDecimal cancellingAmount) throws AcquiringException {
        // Unlike the other operations, this one does not change pinpadOnline.
        logger.info("Processing sail void, amount {}, original amount {}", cancellingAmount, originalAmount);
        String rrn = null;
        if (slipFields != null) {
            rrn = slipFields.get(SlipField.RRN);
        }
        // The RRN is required. A null map or a map without SlipField.RRN fails before the terminal
        // is touched.
        if (rrn == null)
            throw new AcquiringException("Can't cancel transaction - no RRN");
        checkAndRestart();
        driver.startRefundSession(listener, rrn, null, currency, cancellingAmount, originalAmount);
    }

    /**
     * Отмена последней транзакции
     * 
     * @param listener
     *            Лисенер изменения состояния операции, используется для
     *            отображения хода выполнения операции в UI
     */
    public void cancelLastTransaction(AcquringListener listener) throws AcquiringException {
        logger.info("Cancelling last transaction");
        try {
            checkAndRestart();
            // Reversal always uses the main currency, whatever currency the original payment used.
            driver.startAutoreversalSession(listener, CurrencyManager.getMainCurrency(), null);
            if (!pinpadOnline) {
                pinpadOnline = true;
                notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.normal_mode,
                        LogDeviceRequest.Condition.ok);
            }
        } catch (AcquiringException e) {
            if (pinpadOnline)
                pinpadOnline = false;
            sendInfoAboutErrorToServer();
            throw e;
        }
    }

    /**
     * Выполнение предавторизации на заданную сумму
     * 
     * @param listener
     *            Лисенер изменения состояния операции, используется для
     *            отображения хода выполнения операции в UI
     * @param currency
     *            Валюта платежа
     * @param amount
     *            Сумма покупки
     * @throws AcquiringException
     */
    public void preAuthTransaction(AcquringListener listener, Currency currency, BigDecimal amount, String invoiceId)
            throws AcquiringException {
        try {
            checkAndRestart();
            driver.startPreAuthSession(listener, amount, currency, invoiceId);
            if (!pinpadOnline) {
                pinpadOnline = true;
                notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.normal_mode,
                        LogDeviceRequest.Condition.ok);
            }
        } catch (AcquiringException e) {
            if (pinpadOnline)
                pinpadOnline = false;
            sendInfoAboutErrorToServer();
            throw e;
        }
    }

    /**
     * Выполнение подтверждения ранее выполненной предавторизации на заданную
     * сумму.
     * 
     * @param listener
     *            Лисенер изменения состояния операции, используется для
     *            отображения хода выполнения операции в UI
     * @param slipFields
     *            Данные предыдущей транзакции предавторизации
     * @param currency
     *            Валюта платежа
     * @param amount
     *            Окончательная сумма покупки
     * @throws AcquiringException
     */
    public void preAuthConfirmTransaction(AcquringListener listener, Map<SlipField, String> slipFields,
            Currency currency, BigDecimal amount, String invoiceId) throws AcquiringException {
        try {
            checkAndRestart();
            // Only the RRN is mandatory. A missing auth code is passed to the driver as null.
            String rrn = null, preAuthCode = null;
            if (slipFields != null) {
                rrn = slipFields.get(SlipField.RRN);
                preAuthCode = slipFields.get(SlipField.authCode);
            }
            // Thrown inside the try block, so a missing RRN also marks the pinpad offline and
            // reports an error.
            if (rrn == null)
                throw new AcquiringException("Can't cancel transaction - no RRN");
            driver.startPreAuthConfirmSession(listener, rrn, preAuthCode, null, currency, amount);
            if (!pinpadOnline) {
                pinpadOnline = true;
                notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.normal_mode,
                        LogDeviceRequest.Condition.ok);
            }
        } catch (AcquiringException e) {
            if (pinpadOnline)
                pinpadOnline = false;
            sendInfoAboutErrorToServer();
            throw e;
        }
    }

    /**
     * Состояние терминала
     * 
     * @return истина, если терминал онлайн
     */
    public boolean isPinpadOnline() {
        return pinpadOnline;
    }

    /**
     * Изменение состояния терминала
     * 
     * @param pinpadOnline
     */
    public void setPinpadOnline(boolean pinpadOnline) {
        this.pinpadOnline = pinpadOnline;
    }

    /**
     * Prints the slip for a finished terminal operation. fields must not be null; the amount is
     * formatted in the main currency.
     */
    public void printSlip(Map<SlipField, String> fields, BigDecimal amount, boolean approved) {
        Map<String, String> printFields = new HashMap<String, String>();
        // Переносим данные из тэгов пинпада в поля шаблона печати
        StringBuilder log = new StringBuilder();
        for (Map.Entry<SlipField, String> e : fields.entrySet()) {
            log.append(e.getKey());
            log.append("=");
            log.append(e.getValue());
            log.append(",");
            // Each pinpad tag becomes a template key named after the enum constant, e.g.
            // SlipField.RRN becomes "acquire.RRN".
            printFields.put("acquire." + e.getKey().name(), e.getValue());
        }
        Main.logger.info("Transaction {}. Result: {}", approved ? "approved" : "declined", log);
        printFields.put("order.amount", formatter.format(amount));
        // Печатаем данные о состоянии операции
        printManager.printDocument("acquiring.slip." + (approved ? "approved" : "declined"), printFields);
        // В режиме кассира одобренный слип печатается повторно
        if (approved && config.getRunMode() == XmlRunMode.cashier) {
            printManager.printDocument("acquiring.slip." + (approved ? "approved" : "declined"), printFields);
        }

    }

    public void sendInfoAboutErrorToServer() {
        notificator.addNotification(LogDeviceRequest.Source.pin_pad, LogDeviceRequest.Event.warning_mode,
                LogDeviceRequest.Condition.error);
    }
}
