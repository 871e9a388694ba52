/*
 * Drives a card payment pinpad over a serial port: it detects the device and reads its terminal
 * id, runs sale and reversal sessions on worker threads, and performs settlement on the caller's
 * thread. A single reader thread owns all input from the port. Callers hand it a request through
 * transact, or ask for the next message through receiveMessage, then block on a shared lock until
 * the reader delivers a reply, a timeout or a port failure. The reader also serves the pinpad's
 * own requests to open, write to, read from and close a TCP link to an external system, relaying
 * bytes between the two. detectDevice must run first, because it starts the reader and stores the
 * terminal id that later requests carry. Session results reach the listener on the Swing event
 * thread, and an accepted sale is remembered so it can later be reversed.
 */
package net.garvetra.tso.hw.acquiring.drivers;

import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.DetectableDevice;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.PosTerminal;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.acquiring.drivers.impl.InpasSAProtocol;

/**
 * Each session start and each detection first interrupts and joins the previous session or reader
 * thread before starting a new one.
 */
public class InpasSmartSale extends SerialDevice implements DetectableDevice, PosTerminal {

    // Теги протокола

    /**
     * Код операции
     */
    public static final int TAG_OPERATION_CODE = 25;

    /**
     * Идентификатор терминала (TID)
     */
    public static final int TAG_DEVICE_ID = 27;

    /**
     * Сумма в минимальных единицах валюты
     */
    public static final int TAG_AMOUNT = 0;

    /**
     * Цифровой код валюты по ISO 4217
     */
    public static final int TAG_CURRENCY = 4;

    /**
     * Источник ввода номера карты
     */
    public static final int TAG_INPUT_TYPE = 8;

    /**
     * Локальная дата/время операции в формате ГГГГММДДЧЧММСС
     */
    public static final int TAG_LOCAL_TIMESTAMP = 21; // local client timestamp

    /**
     * Дополнительные данные, возвращаемые вместе с кодом ответа
     */
    public static final int TAG_RESPONSE_EXTRA = 19;

    /**
     * Внешний идентификатор операции
     */
    public static final int TAG_LOCAL_TRANS_ID = 26;

    /**
     * Код результата операции: 01 - успешно; 16 - отклонено; 34 - нет связи
     * с хостом; 53 - ошибка при операции.
     */
    public static final int TAG_TRANS_RESULT = 39;

    /**
     * Дата/время решения на хосте в формате ГГГГММДДЧЧММСС
     */
    public static final int TAG_HOST_TIMESTAMP = 6;

    /**
     * Код авторизации
     */
    public static final int TAG_AUTH_CODE = 13;

    /**
     *  RRN операции
     */
    public static final int TAG_RRN = 14;

    /*
     * Код ответа по результатам обработки транзакции на хосте.
     */
    public static final int TAG_RESPONSE_CODE = 15;

    /*
     * Идентификатор операции на внешней системе (HOST)
     */
    public static final int TAG_HOST_TRANS_ID = 54;

    /**
     * Маскированный номер карты
     */
    public static final int TAG_PAN = 10;

    /**
     * Данные чековой ленты
     */
    public static final int TAG_RECEIPT_DATA = 90;

    // Теги команды USERCMD (обмен пинпада с внешней системой)

    /**
     * Режим команды USERCMD: 16 - подключение/отключение, 17 - обмен данными
     */
    public static final int TAG_USERCMD_MODE_2 = 65;

    /**
     * Режим обмена
     * <ul>
     * <li> для режима 16: 1 – подключение, иначе отключение
     * <li> для режима 17: 0 – передача данных, иначе приём ответа
     * </ul>
     *
     */
    public static final int TAG_USERCMD_MODE = 64;

    /**
     * Результат выполнения
     * <ul>
     * <li> 1 – Ошибка
     * <li> 0 – Успешно
     * </ul>
     *
     */
    public static final int TAG_USERCMD_RESULT = 67;

    /**
     * Дополнительные параметры: Данные
     */
    public static final int TAG_USERCMD_EXTRA = 70;



    /**
     * Трансакция неизвестна
     */
    public static final int TRANS_STATUS_UNKNOWN = 0;

    /**
     * Трансакция завершилась успешно
     */
    public static final int TRANS_STATUS_ACCEPTED = 1;

    /**
     * Трансакция отклонена
     */
    public static final int TRANS_STATUS_DECLINED = 16;

    /**
     * Нет соединения с процессингом
     */
    public static final int TRANS_STATUS_NO_NET = 34;

    /**
     * Трансакция отменена
     */
    public static final int TRANS_STATUS_CANCELLED = 53;


    // Коды операций

    /**
     * <b>Код операции: </b>Оплата
     */
    private static final int OPERATION_CODE_PAY = 1;
    /**
     * <b>Код операции: </b>проверка связи с пинпадом
     */
    private static final int OPERATION_CODE_CHECK = 26;
    /**
     * <b>Код операции: </b>Закрытие (Отчёт)
     */
    private static final int OPERATION_CODE_SETTLE = 59;
    /**
     * <b>Код операции: </b>инициировать экстренную отмену транзакции
     */
    public static final int OPERATION_EMERGENCY_CANCEL = 53;


    /**
     * Both names share code 63. The reader thread therefore routes every incoming message with
     * operation code 63 to the external-link handler, and the handler's own replies to the pinpad
     * also carry 63.
     */
    public static final int OPERATION_CODE_IN_PROCESS = 63;
    public static final int OPERATION_CODE_USERCMD = 63;

    /**
     * Максимальное время завершения транзакции
     */
    public static final long GLOBAL_TIMEOUT = 3 * 60 * 1000;

    /**
     * These are keys into the map returned by parseReceiptData. A tag written as 0x9F27 in the
     * receipt text is stored under 0x9f27, so these hex values must match how the receipt spells
     * the tag. Two-digit decimal tags keep their decimal value.
     */
    public static final int RCPT_TAG_CID = 0x9f27; // 40743
    public static final int RCPT_TAG_AID = 0x4f; // 79
    public static final int RCPT_TAG_TVR = 0x95; // 149
    public static final int RCPT_TAG_CVR = 0x9f34; // 40756
    public static final int RCPT_TAG_PAN = 0x5a; // 90
    public static final int RCPT_TAG_APP_CRYPTOGRAMM = 0x9f26; // 40742
    public static final int RCPT_TAG_TRANS_TIMESTAMP = 0x9a; // 154

    public static final int RCPT_TAG_APP_NAME = 0x50; // 80

    /**
     * Used only by createFields. A missing tag yields an empty slip field.
     */
    public static final int RCPT_TAG_CARDTYPE = 0xDE;
    public static final int RCPT_TAG_CARDHOLDER = 0xDD; // 221

    /**
     * Set only by a successful detectDevice and sent as TAG_DEVICE_ID in sale, reversal and
     * settlement requests, so it stays null until detection succeeds.
     */
    private String tid; // код терминала, присылаемый PINPAD'ом при проверке соединения

    /**
     * Used only by the reader thread. A mode 16 connect request opens it and mode 17 transfers use
     * it. A disconnect or a failed transfer closes and clears it.
     */
    private Socket externalConnectionSocket;  // сокет для подключения к внешней системе

    /**
     * поток текущей сессии
     */
    private BaseSessionThread sessionThread;

    /**
     * Formats and parses the fourteen-digit year-to-second timestamps in request tags, reply tags
     * and receipt data. Session threads and the settlement caller both use it.
     */
    public DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Started by detectDevice and stopped by close or by the next detectDevice. transact and
     * receiveMessage fail with IOException whenever it is not alive.
     */
    private AsyncThread asyncThread;

    /**
     * Amount, timestamp and invoice of the last accepted sale. SaleSessionThread.handleComplete
     * records them and startAutoreversalSession consumes them. A completed reversal clears the
     * amount and date, so a second reversal of the same sale is refused.
     */
    private BigDecimal lastFinAmount;
    private Date lastFinDate;
    private String lastInvoiceId;

    /**
     * Each receipt entry is a tag, two carets, a value and a tilde. A tag is either 0x plus two
     * characters, optionally after an upper-case 9F, read as hex, or two decimal digits. Example:
     * "0x9F27^^AB~15^^x~" maps 0x9f27 to AB and 15 to x. A value runs to the first tilde, so an
     * entry without a closing tilde is ignored, and a repeated tag keeps its last value. Null or
     * empty input gives an empty map.
     */
    public static Map<Integer, String> parseReceiptData(String data) {
        Map<Integer, String> result = new HashMap<>();
        if (data != null && !data.isEmpty()) {
            Matcher matcher = Pattern.compile("(0x(9F)?[a-zA-Z0-9]{2}|\\d{2})\\^{2}(.*?)~").matcher(data);
            while (matcher.find()) {
                String tagId = matcher.group(1);
                String value = matcher.group(3);

                if (tagId.startsWith("0x")) {
                    // substring(2) drops the 0x, and the remaining hex digits, upper or lower
                    // case, are parsed in base 16.
                    result.put(Integer.parseInt(tagId.substring(2), 16), value);
                } else {
                    result.put(Integer.parseInt(tagId), value);
                }
            }
        }
        return result;
    }

    /**
     * Hands each incoming reply to the one caller blocked in transact or receiveMessage, answers
     * the pinpad's external-link commands itself, and enforces the waiting caller's reply
     * deadline. All handoff fields are read and written under syncLock.
     */
    private class AsyncThread extends Thread {
        private InpasSAProtocol protocol;
        /**
         * Non-null while a caller is waiting for a reply. The reader delivers a message only in
         * that state and clears it on delivery. receiveMessage stores the EOT sentinel here only
         * as a non-null marker.
         */
        private InpasSAProtocol.Message syncMessage;
        /**
         * The reply handed to the waiting caller. Null after a wake-up means a timeout or a failed
         * port.
         */
        private InpasSAProtocol.Message syncResponse;
        /**
         * Start of the current deadline window in milliseconds. Each wait notice resets it, so a
         * pinpad that keeps signalling is not timed out. syncTimeout is the window's length, for
         * example 30 seconds stored as 30000.
         */
        private long syncStart;
        private long syncTimeout;

        private Object syncLock = new Object();

        public AsyncThread(InpasSAProtocol protocol) {
            this.protocol = protocol;
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {

                    // Without a port there is nothing to read. Any waiter is released with a null
                    // reply, which it reports as no reply, and the thread ends.
                    if (port == null) {
                        logger.info("Port is closed but async thread is alive!");
                        synchronized (syncLock) {
                            syncResponse = null;
                            syncLock.notifyAll();
                        }
                        break;
                    }

                    try {
                        InputStream is = port.getInputStream();
                        // Polls every 100 ms instead of blocking in read, so the waiting caller's
                        // deadline is checked even while the pinpad is silent. Once now minus
                        // syncStart exceeds syncTimeout, the caller is woken with a null reply.
                        // The check repeats on each poll until that caller clears syncMessage.
                        while (is.available() == 0) {
                            synchronized (syncLock) {
                                if (syncMessage != null) {
                                    long now = System.currentTimeMillis();
                                    if (now - syncStart > syncTimeout) {
                                        syncResponse = null;
                                        syncLock.notifyAll();
                                    }
                                }
                            }
                            Thread.sleep(100L);
                        }
                    } catch (IOException e) {
                        // A failure of the port stream itself ends the reader after releasing any
                        // waiter. A bad message, handled further down, is only logged.
                        logger.info("Fatal I/O exception in PINPAD thread", e);
                        synchronized (syncLock) {
                            syncResponse = null;
                            syncLock.notifyAll();
                        }
                        break;
                    }

                    try {
                        // Reads one message through the protocol. A message without an operation
                        // code tag is treated as an I/O error and dropped.
                        InpasSAProtocol.Message pinpadMessage = protocol.receiveMessage(25);

                        if (pinpadMessage.getTag(TAG_OPERATION_CODE) == null)
                            throw new IOException("No operation code tag in response");

                        for (InpasSAProtocol.Message.Tag t : pinpadMessage.getTags())
                            logger.debug("Tag {}: {}", t.getId(), t.getDataString());

                        // A message whose operation code tag reads 21 is a wait notice. It is
                        // never delivered; it only restarts the waiting caller's deadline window.
                        if (pinpadMessage.getTag(TAG_OPERATION_CODE) != null
                                && !pinpadMessage.getTag(TAG_OPERATION_CODE).getDataString().equals("21")) {
                            // External-link commands are served here on the reader thread and
                            // never reach a waiting caller. If the pinpad answers the reply with
                            // EOT, that EOT is handed to the waiting caller as its reply instead.
                            if (pinpadMessage.getOperationCode() == OPERATION_CODE_USERCMD) {
                                try {
                                    processPinpadCommand(pinpadMessage);
                                } catch (InpasSAProtocol.EOTReceived e) {
                                    synchronized (syncLock) {
                                        syncResponse = InpasSAProtocol.Message.EOT;
                                        syncMessage = null;
                                        syncLock.notifyAll();
                                    }
                                }
                            } else {
                                // Any other message is the awaited reply if a caller is waiting.
                                // With no caller it is discarded.
                                synchronized (syncLock) {
                                    if (syncMessage != null) {
                                        syncResponse = pinpadMessage;
                                        syncMessage = null;
                                        syncLock.notifyAll();
                                    }
                                }
                            }
                        } else {
                            logger.debug("INPAS wait received");
                            synchronized (syncLock) {
                                if (syncMessage != null)
                                    syncStart = System.currentTimeMillis();
                            }
                        }
                    } catch (IOException e) {
                        // Unreadable or malformed messages do not stop the reader. The pause keeps
                        // a steady stream of errors from spinning the loop.
                        logger.info("I/O exception in PINPAD thread", e);
                        Thread.sleep(500L);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt from close or detectDevice ends the reader.
                return;
            }
        }

        /**
         * Waits for the next reply. A reply stored by an earlier call is discarded, not returned again.
         */
        protected InpasSAProtocol.Message receiveMessage(int responseSeconds) throws IOException, InterruptedException {
            // Marks a waiter and opens a fresh deadline window. wait() has no timeout of its own:
            // it relies on the reader to wake it with a message, with null at the deadline, or
            // with null when the port fails.
            synchronized (syncLock) {
                syncResponse = null;
                syncMessage = InpasSAProtocol.Message.EOT;

                syncStart = System.currentTimeMillis();
                syncTimeout = responseSeconds * 1000L;
                syncLock.wait();
                // Clearing syncMessage also stops the reader's repeated deadline wake-ups for this
                // call.
                if (syncResponse == null) {
                    syncMessage = null;
                    throw new IOException("No reply from INPAS");
                }

                syncMessage = null;

                return syncResponse;
            }
        }

        /**
         * Sends a request and waits for its reply. The lock is held from before the send until
         * wait() releases it, so the reader cannot hand over a fast reply before this thread is
         * waiting. Otherwise the notification could be lost, and the call would end at the
         * deadline instead.
         */
        protected InpasSAProtocol.Message transact(InpasSAProtocol.Message request,
                                         int responseSeconds) throws IOException, InterruptedException {
            try {
                synchronized (syncLock) {
                    syncMessage = request;
                    syncStart = System.currentTimeMillis();
                    syncTimeout = responseSeconds * 1000L;

                    try {
                        protocol.sendMessage(request);
                    } catch (InpasSAProtocol.EOTReceived e) {
                        return InpasSAProtocol.Message.EOT;
                    }

                    syncLock.notifyAll();
                    syncLock.wait();

                    // A null reply means the reader timed this request out or lost the port.
                    if (syncResponse == null)
                        throw new IOException("No reply from INPAS");

                    syncMessage = null;

                    return syncResponse;
                }
            } catch (IOException e) {
                // Clears the waiter mark on any I/O failure, including one thrown by sendMessage,
                // so the reader stops treating this request as pending.
                syncMessage = null;
                throw e;
            }
        }

        /**
         * Serves one pinpad request for an external TCP link, chosen by tag 65. Mode 16 connects
         * when tag 64 is 1 and disconnects otherwise. Mode 17 sends the tag 70 bytes when tag 64
         * is 0 and reads a reply otherwise. Each branch answers with one message carrying the mode
         * and a result of 0 for success or 1 for failure. Other modes get no answer. An
         * EOTReceived from sending the answer propagates to run.
         */
        private void processPinpadCommand(InpasSAProtocol.Message userCommandRequest) throws IOException,
                InpasSAProtocol.EOTReceived {
            String mode = userCommandRequest.getTag(TAG_USERCMD_MODE_2).getDataString();
            if (mode.equals("16")) { // подключение или отключение к внешней системе
                if (userCommandRequest.getTag(TAG_USERCMD_MODE) != null
                        && userCommandRequest.getTag(TAG_USERCMD_MODE).getDataString().equals("1")) {
                    // Запрос на подключение линии связи
                    if (externalConnectionSocket != null && externalConnectionSocket.isConnected()) {
                        try {
                            externalConnectionSocket.close();
                        } catch (IOException e) {
                        }
                    }

                    logger.debug("Connecting to external system");
                    InpasSAProtocol.Message response = new InpasSAProtocol.Message(OPERATION_CODE_IN_PROCESS);
                    response.addTag(TAG_USERCMD_MODE_2, "16");

                    try {
                        if (userCommandRequest.getTag(TAG_USERCMD_EXTRA) == null)
                            throw new IllegalArgumentException("No tag #70");

                        String conString = userCommandRequest.getTag(TAG_USERCMD_EXTRA).getDataString();
                        // Tag 70 holds a host and a port separated by one semicolon. A missing
                        // tag, a wrong token count or a non-numeric port all answer result 1,
                        // since NumberFormatException is an IllegalArgumentException. A connect
                        // that fails within its 10 seconds also answers 1.
                        String[] tokens = conString.split(";");
                        if (tokens.length != 2)
                            throw new IllegalArgumentException(
                                    "Incorrect tag #70: " + conString);

                        externalConnectionSocket = new Socket();
                        externalConnectionSocket.connect(new InetSocketAddress(tokens[0],
                                Integer.parseInt(tokens[1])), 10000);
                        // Each read waits at most 3 seconds for the next byte. The mode 17 receive
                        // loop relies on this to tell where a reply ends.
                        externalConnectionSocket.setSoTimeout(3000); // ТАЙМАУТ ЧТЕНИЯ!
                        logger.debug("Connected to external system {}:{}", tokens[0], tokens[1]);
                        response.addTag(TAG_USERCMD_RESULT, "0"); // Успешно
                    } catch (IOException ex) {
                        logger.debug("Error connecting to external system", ex);
                        response.addTag(TAG_USERCMD_RESULT, "1"); // Ошибка
                    } catch (IllegalArgumentException ex) {
                        logger.debug("Incorrect external system address", ex);
                        response.addTag(TAG_USERCMD_RESULT, "1"); // Ошибка
                    }
                    protocol.sendMessage(response);
                } else {
                    logger.debug("Disconnecting from external system");

                    // A disconnect always reports success, whether or not a link was open.
                    if (externalConnectionSocket != null && externalConnectionSocket.isConnected()) {
                        try {
                            externalConnectionSocket.close();
                        } catch (IOException e1) {
                        }
                        externalConnectionSocket = null;
                    }

                    InpasSAProtocol.Message response = new InpasSAProtocol.Message(OPERATION_CODE_IN_PROCESS);
                    response.addTag(TAG_USERCMD_MODE_2, "16");
                    response.addTag(TAG_USERCMD_RESULT, "0"); // Успешно
                    protocol.sendMessage(response);
                }
            }

            // либо обмен данными и получение ответа

            else if (mode.equals("17")) {
                // Sub-mode 0 forwards the tag 70 bytes to the link unchanged. A missing link or a
                // write error answers 1 and drops the socket. The broad catch around close also
                // absorbs the NullPointerException raised when no socket exists.
                if (userCommandRequest.getTag(TAG_USERCMD_MODE).getDataString().equals("0")) {
                    // Передача данных во внешнюю систему
                    logger.debug("Sending {} byte(s) to external system", userCommandRequest.getTag(TAG_USERCMD_EXTRA).getData().length);
                    InpasSAProtocol.Message response = new InpasSAProtocol.Message(OPERATION_CODE_IN_PROCESS);
                    response.addTag(TAG_USERCMD_MODE_2, "17");

                    try {
                        if (externalConnectionSocket == null
                                || !externalConnectionSocket.isConnected())
                            throw new IOException("No connection with external system");

                        logger.trace("{} <- {}", externalConnectionSocket.getRemoteSocketAddress(),
                                createDumpString(userCommandRequest.getTag(TAG_USERCMD_EXTRA).getData()));
                        externalConnectionSocket.getOutputStream().write(
                                userCommandRequest.getTag(TAG_USERCMD_EXTRA).getData());

                        response.addTag(TAG_USERCMD_RESULT, "0"); // Успешно
                    } catch (IOException ex) {
                        logger.debug("Error sending data to external system", ex);
                        response.addTag(TAG_USERCMD_RESULT, "1"); // Ошибка

                        try {
                            externalConnectionSocket.close();
                        } catch (Exception e) {
                        }
                        externalConnectionSocket = null;
                    }

                    protocol.sendMessage(response);
                } else {
                    logger.debug("Receiving response from external system...");
                    // Ожидание сообщения от внешней системы
                    InpasSAProtocol.Message response = new InpasSAProtocol.Message(OPERATION_CODE_IN_PROCESS);
                    response.addTag(TAG_USERCMD_MODE_2, "17");

                    try {
                        if (externalConnectionSocket == null
                                || !externalConnectionSocket.isConnected())
                            throw new IOException("No connection with external system");

                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        InputStream in = externalConnectionSocket.getInputStream();

                        int b;
                        // Collects bytes until the external side closes its output or a gap of more
                        // than 3 s ends the reply. With nothing received, the timeout replies with
                        // result 1 but keeps the socket open. Other I/O errors also close and drop it.
                        try {
                            while ((b = in.read()) != -1) {
                                buf.write(b);
                            }
                        } catch (SocketTimeoutException ex) {
                            if (buf.size() == 0)
                                throw ex;
                        }
                        // An immediate end of stream leaves the buffer empty. It answers 1 without
                        // closing the socket, the same as a timeout with no data.
                        if (buf.size() > 0) {
                            response.addTag(TAG_USERCMD_EXTRA, buf.toByteArray());
                            response.addTag(TAG_USERCMD_RESULT, "0"); // Успешно
                            logger.debug("Received {} bytes from external system", buf.size());
                            logger.trace("{} -> {}", externalConnectionSocket.getRemoteSocketAddress(),
                                    createDumpString(buf.toByteArray()));
                        } else {
                            response.addTag(TAG_USERCMD_RESULT, "1"); // Не удалось получить ответ или время ожидания ответа истекло
                            logger.debug("Response from external system timed out");
                        }

                    } catch (SocketTimeoutException ex) {
                        // Reached only when the 3-second read timeout fires before any byte
                        // arrives. The link stays open for a later attempt.
                        response.addTag(TAG_USERCMD_RESULT, "1");
                        logger.debug("Response from external system timed out");
                    } catch (IOException ex) {
                        logger.debug("Error receiving data to external system", ex);
                        // Any other read error answers 1 and drops the link, so the pinpad has to
                        // reconnect with mode 16 before further transfers.
                        response.addTag(TAG_USERCMD_RESULT, "1");

                        try {
                            externalConnectionSocket.close();
                        } catch (Exception e) {
                        }
                        externalConnectionSocket = null;
                    }

                    protocol.sendMessage(response);
                }
            }
        }
    }

    /**
     * A null settings object passes null serial settings to the base device.
     */
    public InpasSmartSale(XmlAcquiring settings) {
        super(settings == null ? null : settings.getSerialSettings());
    }


    /**
     * Interrupts a running session and gives it 3 seconds to end. If it is still alive, the new
     * session is refused rather than run alongside it, because both would share the reader's
     * single reply slot. The creator's argument is ignored and passed as null.
     */
    private <R extends BaseSessionThread> void startSession(Function<Void, R> threadCreator) throws AcquiringException {
        if (sessionThread != null && sessionThread.isAlive()) {
            sessionThread.interrupt();

            try {
                sessionThread.join(3000);
            } catch (InterruptedException e) {
                // The caller's interrupt status is restored before refusing, so code further up
                // can still see it.
                Thread.currentThread().interrupt();
                throw new AcquiringException("System is stopping");
            }
        }
        if (sessionThread != null && sessionThread.isAlive()) {
            throw new AcquiringException(
                    "Couldn't stop INPAS thread - previous session is active and not responding");
        }

        sessionThread = threadCreator.apply(null);
        sessionThread.start();
    }

    @Override
    public synchronized void startSaleSession(AcquringListener listener, BigDecimal amount,
                                              Currency currency, String invoiceId) throws AcquiringException {
        // Returns as soon as the thread starts. The outcome arrives later through the listener.
        startSession((v) -> new SaleSessionThread(listener, amount, currency, invoiceId));
    }

    @Override
    public void startRefundSession(AcquringListener listener, String rrn, String invoiceId,
                                   Currency currency, BigDecimal amount, BigDecimal originalAmount) throws AcquiringException {
        // Refunds, pre-authorisation and pre-authorisation confirmation always fail with
        // AcquiringException in this driver.
        throw new AcquiringException("Not implemented yet");
    }

    @Override
    public void startAutoreversalSession(AcquringListener listener, Currency currency, String invoiceId) throws AcquiringException {
        // Requires a sale recorded by SaleSessionThread.handleComplete that has not yet been
        // reversed. The reversal reuses that sale's amount, invoice and original timestamp; only
        // the currency comes from the caller.
        if (lastFinAmount == null || lastFinDate == null)
            throw new AcquiringException("No last transaction for autoreversal");

        startSession((v) -> new AutoReversalThread(listener, lastInvoiceId, lastFinAmount, currency, lastFinDate));
    }

    @Override
    public void startPreAuthConfirmSession(AcquringListener listener, String rrn,
                                           String preAuthCode, String invoiceId, Currency currency, BigDecimal amount)
            throws AcquiringException {
        throw new AcquiringException("Not implemented yet");
    }

    @Override
    public void startPreAuthSession(AcquringListener listener, BigDecimal amount,
                                    Currency currency, String invoiceId) throws AcquiringException {
        throw new AcquiringException("Not implemented yet");
    }

    @Override
    public synchronized void stopSession() {
        // Only interrupts the session. The session thread reacts in its own handleException, which
        // for a sale sends an emergency cancel. Nothing here waits for the thread to end.
        if (sessionThread != null)
            if (sessionThread.isAlive())
                sessionThread.interrupt();
    }

    @Override
    public String getModelName() {
        return "INPAS SmartSale";
    }

    @Override
    public String[] getAllowedServiceSlugs() {
        return new String[]{"inpas_in", "external_plastic_cards", "external_plastic_nonitgerated"};
    }

    @Override
    public boolean isSettlementRequired() {
        return true;
    }

    /**
     * Runs one pinpad session on its own thread. Subclasses build the request, react to completion
     * and handle failures, while run drives the exchange and reports the outcome.
     */
    private abstract class BaseSessionThread extends Thread {
        protected AcquringListener listener;
        protected String invoiceId;

        protected BaseSessionThread(AcquringListener listener, String invoiceId) {
            this.listener = listener;
            this.invoiceId = invoiceId;
            // The name includes the concrete class, for example INPAS SaleSessionThread, and the
            // start and finish trace lines print it.
            setName("INPAS " + getClass().getSimpleName());
        }

        /**
         * Flow: send the request and wait up to 30 s for the first reply, then keep reading until
         * a message with the request's operation code arrives. The 3-minute GLOBAL_TIMEOUT counts from that first
         * reply, not from the send.
         */
        @Override
        public void run() {
            logger.trace("{} started", getName());

            try {
                // Создаём сообщение (формируется в классах-наследниках)
                InpasSAProtocol.Message requestMsg = createMessage();

                // A reply must arrive within 30 seconds. An IOException here or later reaches the
                // listener as a processing error. An interrupt or any other exception goes to
                // handleException.
                InpasSAProtocol.Message response = InpasSmartSale.this.transact(requestMsg, 30);

                // Начало обратного отчёта временем транзакции
                long start = System.currentTimeMillis();

                // Говорим юзверю вставлять карту
                listener.displayMessage(CardMessageType.insertCard);

                // Далее до ответа пинпэда - ждём ответа, а потом рапортуем пользователю
                while (response.getOperationCode() != requestMsg.getOperationCode()) {
                    // Intermediate replies keep the loop going, and those with code 63 also show a
                    // waiting message. Each further read again allows 30 seconds. The loop fails
                    // once 3 minutes have passed since the first reply.
                    if (response.getOperationCode() == OPERATION_CODE_IN_PROCESS) {
                        listener.displayMessage(CardMessageType.waiting);
                    }

                    if (System.currentTimeMillis() - start > GLOBAL_TIMEOUT) {
                        throw new IOException("Couldn't receive negative or positive response about payment");
                    }

                    response = InpasSmartSale.this.receiveMessage(30); // ожидаем положительный или отрицательный ответ по платежу
                }

                // The final reply must carry tag 39. A missing tag or a non-numeric value throws
                // an unchecked exception, which lands in handleException.
                int nTransResult = Integer.parseInt(response.getTag(TAG_TRANS_RESULT).getDataString());

                Map<SlipField, String> slipFields = createFields(response);

                // The final local lets the lambda use the reply. The lambda runs later on the
                // Swing event thread, so this thread may finish first.
                InpasSAProtocol.Message responseFinal = response;
                SwingUtilities.invokeLater(() -> {
                    // Code 1 accepts and passes the raw receipt text. Code 53 reports a processing
                    // error. Any other code, such as 16 or 34, is a decline with slip fields.
                    // handleComplete runs only on acceptance with a non-null listener, so without
                    // a listener no sale is remembered for reversal.
                    switch (nTransResult) {
                        case TRANS_STATUS_ACCEPTED:
                            if (listener != null) {
                                InpasSAProtocol.Message.Tag tagReceiptData = responseFinal.getTag(TAG_RECEIPT_DATA);
                                listener.transactionAccepted(slipFields, invoiceId,
                                        tagReceiptData != null ? tagReceiptData.getDataString() : null);
                                handleComplete();
                            }
                            break;
                        case TRANS_STATUS_CANCELLED:
                            if (listener != null)
                                listener.processingError();
                            break;
                        default:
                            if (listener != null)
                                listener.transactionDeclined(slipFields);
                            break;
                    }
                });

            } catch (IOException ioex) {
                SwingUtilities.invokeLater(() -> {
                    if (listener != null)
                        listener.processingError();
                });
            } catch (Exception te) {
                // Covers an InterruptedException from stopSession or startSession as well as
                // unchecked errors. The subclass decides whether to cancel on the pinpad.
                handleException(te);
            } finally {
                logger.trace("{} finished", getName());
            }
        }

        /**
         * Rounds down to the currency's default fraction digits and takes the unscaled value.
         * Example: 12.349 in a two-digit currency becomes 12.34, then 1234; 100.9 in a zero-digit
         * currency becomes 100. longValue keeps only the low 64 bits of a larger value.
         */
        protected long getAmountInNPE(BigDecimal amount, Currency currency) {
            long amountInLowercaseUnits = amount
                    .setScale(currency.getDefaultFractionDigits(), RoundingMode.FLOOR)
                    .unscaledValue()
                    .longValue();
            return amountInLowercaseUnits;
        }

        protected abstract InpasSAProtocol.Message createMessage();
        protected abstract void handleException(Exception ex);
        protected abstract void handleComplete();

        /**
         * Tags TAG_DEVICE_ID and TAG_RESPONSE_CODE are read without a null check and must be
         * present. Every other field falls back to an empty string when its tag is missing or its
         * timestamp does not parse. The three timestamps are printed again in the default locale's
         * short date-time style.
         */
        protected Map<SlipField, String> createFields(InpasSAProtocol.Message response) {
            Map<SlipField, String> result = new HashMap<>();

            Date hostDateTime = null;
            try {
                if (response.getTag(TAG_HOST_TIMESTAMP) != null)
                    hostDateTime = InpasSmartSale.this.timestampFormat.parse(response.getTag(TAG_HOST_TIMESTAMP).getDataString());
            } catch (ParseException e) {
            }

            Date pinpadDateTime = null;
            try {
                if (response.getTag(TAG_LOCAL_TIMESTAMP) != null)
                    pinpadDateTime = InpasSmartSale.this.timestampFormat.parse(response.getTag(TAG_LOCAL_TIMESTAMP).getDataString());
            } catch (ParseException e) {
            }

            // Receipt text is optional. A missing tag yields an empty map, and then every
            // receipt-derived field is empty.
            Map<Integer, String> parsedReceipt = parseReceiptData(
                    response.getTag(TAG_RECEIPT_DATA) == null ? null
                            : response.getTag(TAG_RECEIPT_DATA).getDataString());

            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

            Date transDate = null;
            try {
                if (parsedReceipt.containsKey(RCPT_TAG_TRANS_TIMESTAMP))
                    transDate = InpasSmartSale.this.timestampFormat.parse(parsedReceipt.get(RCPT_TAG_TRANS_TIMESTAMP));
            } catch (ParseException e) {
            }

            result.put(SlipField.terminalId, response.getTag(TAG_DEVICE_ID).getDataString());

            result.put(SlipField.emvAID, parsedReceipt.containsKey(RCPT_TAG_AID) ? parsedReceipt.get(RCPT_TAG_AID) : "");
            result.put(SlipField.emvTVR, parsedReceipt.containsKey(RCPT_TAG_TVR) ? parsedReceipt.get(RCPT_TAG_TVR) : "");
            result.put(SlipField.emvCID, parsedReceipt.containsKey(RCPT_TAG_CID) ? parsedReceipt.get(RCPT_TAG_CID) : "");

            String hiddenPAN = response.getTag(TAG_PAN) != null ? response.getTag(TAG_PAN).getDataString() : null;
            // Keeps the last four characters of the masked number, so ************4321 gives 4321.
            // A value of four characters or fewer, or none at all, gives an empty field.
            if (hiddenPAN != null && hiddenPAN.length() > 4)
                result.put(SlipField.lastFourDigits, hiddenPAN.substring(hiddenPAN.length() - 4, hiddenPAN.length()));
            else
                result.put(SlipField.lastFourDigits, "");

            result.put(SlipField.cardType, parsedReceipt.containsKey(RCPT_TAG_CARDTYPE) ? parsedReceipt.get(RCPT_TAG_CARDTYPE) : "");
            result.put(SlipField.readerProcessingDate, pinpadDateTime == null ? "" : dateFormat.format(pinpadDateTime));
            result.put(SlipField.hostProcessingDate, hostDateTime == null ? "" : dateFormat.format(hostDateTime));
            result.put(SlipField.acquirerProcessingDate, transDate == null ? "" : dateFormat.format(transDate));

            result.put(SlipField.emvApplication, parsedReceipt.containsKey(RCPT_TAG_APP_NAME) ? parsedReceipt.get(RCPT_TAG_APP_NAME) : "");
            result.put(SlipField.emvCVR, parsedReceipt.containsKey(RCPT_TAG_CVR) ? parsedReceipt.get(RCPT_TAG_CVR) : "");
            result.put(SlipField.emvApplicationCryptogramm, parsedReceipt.containsKey(RCPT_TAG_APP_CRYPTOGRAMM) ? parsedReceipt.get(RCPT_TAG_APP_CRYPTOGRAMM) : "");
            result.put(SlipField.emvPANSequence, parsedReceipt.containsKey(RCPT_TAG_PAN) ? parsedReceipt.get(RCPT_TAG_PAN) : "");
            result.put(SlipField.cardHolderName, parsedReceipt.containsKey(RCPT_TAG_CARDHOLDER) ? parsedReceipt.get(RCPT_TAG_CARDHOLDER) : "");
            result.put(SlipField.RRN, response.getTag(TAG_RRN) == null ? "" : response.getTag(TAG_RRN).getDataString());
            result.put(SlipField.authCode, response.getTag(TAG_AUTH_CODE) == null ? "" : response.getTag(TAG_AUTH_CODE).getDataString());
            result.put(SlipField.responseCode, response.getTag(TAG_RESPONSE_CODE).getDataString());
            result.put(SlipField.receiptId, response.getTag(TAG_HOST_TRANS_ID) == null
                        ? "" : response.getTag(TAG_HOST_TRANS_ID).getDataString());

            return result;
        }
    }

    /**
     * The request timestamp is fixed at construction. The emergency cancel built later therefore
     * repeats the same time, amount and invoice as the sale it cancels.
     */
    private class SaleSessionThread extends BaseSessionThread {
        private BigDecimal amount;
        private Currency currency;
        private Date transactionDate;

        public SaleSessionThread(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) {
            super(listener, invoiceId);
            this.amount = amount;
            this.currency = currency;
            this.transactionDate = new Date();
        }

        /**
         * Keeps only the invoice's digits and, beyond six of them, only the last six:
         * A-12-34567-89 becomes 123456789, then 456789. Tag 8 is always 3 and the currency goes as
         * its numeric code. invoiceId must not be null.
         */
        private InpasSAProtocol.Message createMsg(int opCode) {
            String invoiceTruncated = invoiceId.replaceAll("\\D", "");
            if (invoiceTruncated.length() > 6) {
                invoiceTruncated = invoiceTruncated.substring(invoiceTruncated.length() - 6);
            }

            InpasSAProtocol.Message msg = new InpasSAProtocol.Message(opCode);
            msg.addTag(TAG_AMOUNT, Long.toString(getAmountInNPE(amount, currency)));
            msg.addTag(TAG_CURRENCY, Integer.toString(currency.getNumericCode()));
            msg.addTag(TAG_INPUT_TYPE, "3");
            msg.addTag(TAG_LOCAL_TIMESTAMP, timestampFormat.format(transactionDate));
            msg.addTag(TAG_LOCAL_TRANS_ID, invoiceTruncated);
            msg.addTag(TAG_DEVICE_ID, tid);
            return msg;
        }

        @Override
        protected void handleComplete() {
            // Runs on the Swing event thread after acceptance. These values let
            // startAutoreversalSession rebuild this exact sale's request.
            lastFinAmount = amount;
            lastFinDate = transactionDate;
            lastInvoiceId = invoiceId;
        }

        @Override
        protected InpasSAProtocol.Message createMessage() {
            return createMsg(OPERATION_CODE_PAY);
        }

        @Override
        protected void handleException(Exception e) {
            // Catching InterruptedException has cleared this thread's interrupt status, so the
            // wait inside transact is not cut short by the same interrupt. The cancel gets 15
            // seconds for a reply, and a failure is only logged.
            if (e instanceof InterruptedException) {
                // Сессия прервана - отправляем отмену
                InpasSAProtocol.Message emergencyCancelMsg = createMsg(OPERATION_EMERGENCY_CANCEL);
                try {
                    // Да, завершим текущую транзакцию
                    InpasSmartSale.this.transact(emergencyCancelMsg, 15);
                } catch (IOException | InterruptedException e1) {
                    Main.logger.warn("Error cancelling last transaction in emergency mannger", e1);
                }
            } else {
                // Any other failure, such as a final reply without tag 39, also sends a cancel as
                // a precaution. The listener receives no callback on this path.
                Main.logger.error("Unexpected exception while transaction processing. Last transaction " +
                            "will be cancelled", e);
                // Сделаем отмену на всякий случай
                InpasSAProtocol.Message emergencyCancelMsg = createMsg(OPERATION_EMERGENCY_CANCEL);
                try {
                    InpasSmartSale.this.transact(emergencyCancelMsg, 15);
                } catch (IOException | InterruptedException e1) {
                    Main.logger.warn("Error cancelling last transaction in emergency mannger", e1);
                }
            }
        }
    }

    /**
     * Sends an emergency cancel that repeats the last sale's amount, currency code, invoice digits
     * and original timestamp. It uses the same run flow, so tag 39 of its final reply decides
     * which listener callback fires.
     */
    private class AutoReversalThread extends BaseSessionThread {
        private BigDecimal amount;
        private Currency currency;
        private Date date;

        public AutoReversalThread(AcquringListener listener, String invoiceId, BigDecimal amount, Currency currency, Date date) {
            super(listener, invoiceId);
            this.amount = amount;
            this.currency = currency;
            this.date = date;
        }

        @Override
        protected InpasSAProtocol.Message createMessage() {
            // Uses the same digit-only, last-six truncation as the sale, so the external id
            // matches the one the sale sent.
            String invoiceTruncated = invoiceId.replaceAll("\\D", "");
            if (invoiceTruncated.length() > 6) {
                invoiceTruncated = invoiceTruncated.substring(invoiceTruncated.length() - 6);
            }

            InpasSAProtocol.Message msg = new InpasSAProtocol.Message(OPERATION_EMERGENCY_CANCEL);
            msg.addTag(TAG_AMOUNT, Long.toString(getAmountInNPE(amount, currency)));
            msg.addTag(TAG_CURRENCY, Integer.toString(currency.getNumericCode()));
            msg.addTag(TAG_INPUT_TYPE, "3");
            msg.addTag(TAG_LOCAL_TIMESTAMP, timestampFormat.format(date));
            msg.addTag(TAG_LOCAL_TRANS_ID, invoiceTruncated);
            msg.addTag(TAG_DEVICE_ID, tid);
            return msg;
        }

        @Override
        protected void handleException(Exception e) {
            // Failures are only logged. The recorded sale stays in place, so the reversal can be
            // tried again.
            Main.logger.warn("Error cancelling last transaction", e);
        }

        @Override
        protected void handleComplete() {
            // Clearing the amount and date makes startAutoreversalSession refuse a repeat. The
            // invoice id is left as it is.
            lastFinAmount = null;
            lastFinDate = null;
        }
    }

    @Override
    public void doSettlement() throws AcquiringException {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());

        InpasSAProtocol.Message msg = new InpasSAProtocol.Message(OPERATION_CODE_SETTLE);
        msg.addTag(TAG_LOCAL_TIMESTAMP, timestampFormat.format(new Date()));
        // The external id is 9, then the year's last two digits, then the three-digit day of the
        // year: remainder 7 and day 45 give 907045.
        msg.addTag(TAG_LOCAL_TRANS_ID, String.format("9%02d%03d", calendar.get(GregorianCalendar.YEAR) % 100,
                calendar.get(GregorianCalendar.DAY_OF_YEAR)));
        msg.addTag(TAG_DEVICE_ID, tid);

        long start = System.currentTimeMillis();

        do {
            InpasSAProtocol.Message response;
            try {
                if (msg != null) {
                    response = transact(msg, 45);
                    msg = null;
                } else {
                    response = receiveMessage(45);
                }
            } catch (InterruptedException e) {
                // An interrupt abandons the wait and falls through to the timeout error below.
                break;
            } catch (IOException e) {
                // A missing reply within 45 seconds ends settlement with an error; there is no
                // retry.
                throw new AcquiringException("Error reading response from PINPAD");
            }

            if (response.getOperationCode() == OPERATION_CODE_IN_PROCESS) {
                logger.info("WAIT received. Waiting...");
            } else if (response.getOperationCode() == OPERATION_CODE_SETTLE) {
                // Result 1 returns normally. Result 34 means no link to the host. Result 53 uses
                // the tag 19 text, or empty text, as the failure detail. Any other code is
                // reported by its number. A settlement reply without tag 39 throws an unchecked
                // exception.
                int code = Integer.parseInt(response.getTag(TAG_TRANS_RESULT).getDataString());
                if (code == TRANS_STATUS_ACCEPTED) {
                    return;
                } else {
                    if (code == TRANS_STATUS_NO_NET)
                        throw new AcquiringException.NoConnectionToHostException("No connection to host");
                    else if (code == TRANS_STATUS_CANCELLED)
                        throw new AcquiringException.SettlementException(
                                response.getTag(TAG_RESPONSE_EXTRA) != null
                                        ? response.getTag(TAG_RESPONSE_EXTRA).getDataString() : "");
                    else
                        throw new AcquiringException.SettlementException("Code #" + code);
                }
            }

        } while (System.currentTimeMillis() - start < GLOBAL_TIMEOUT);

        throw new AcquiringException("PINPAD timed out");
    }

    @Override
    public synchronized void close() {
        if (asyncThread != null && asyncThread.isAlive()) {
            asyncThread.interrupt();
            try {
                asyncThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.close();
    }

    /**
     * Probes a port by restarting the reader on it and sending a connection check with a 45-second
     * limit. An EOT reply is retried once after 6 seconds. Success requires a non-empty terminal
     * id in the reply, which is stored for later requests. Any failure or missing id returns false
     * and leaves the reader running on the probed port.
     */
    @Override
    public boolean detectDevice(SerialPort port) {
        // The previous reader is stopped first so that it and the new reader do not both consume
        // input. If this wait is interrupted, detection gives up.
        if (asyncThread != null && asyncThread.isAlive()) {
            asyncThread.interrupt();
            try {
                asyncThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // The reader thread reads the port field, so the probed port is stored first.
        this.port = port;
        asyncThread = new AsyncThread(new InpasSAProtocol(port));
        asyncThread.start();

        InpasSAProtocol.Message msg = new InpasSAProtocol.Message(OPERATION_CODE_CHECK);
        try {
            InpasSAProtocol.Message resp = transact(msg, 45);
            if (resp == InpasSAProtocol.Message.EOT) {
                logger.info("Inpas terminated transaction with EOT. Retrying");
                Thread.sleep(6000);
                resp = transact(msg, 45);
            }
            InpasSAProtocol.Message.Tag extraTag = resp.getTag(TAG_RESPONSE_EXTRA);
            logger.info("Inpas pinpad detected with extra data: {}", extraTag == null ? null : extraTag.getDataString());

            InpasSAProtocol.Message.Tag tidTag = resp.getTag(TAG_DEVICE_ID);
            if (tidTag == null || tidTag.getDataString().isEmpty()) {
                logger.warn("INPAS pinpad didn't return TID");
                return false;
            }
            tid = tidTag.getDataString();
            logger.info("Inpas TID: {}", tid);
            return true;
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            Main.logger.debug("Inpa: Incorrect response to check connection command", e);
            return false;
        }
    }

    /**
     * Fails at once when detectDevice has not started a reader or the reader has ended, for
     * example after a port failure.
     */
    public InpasSAProtocol.Message transact(InpasSAProtocol.Message request,
                                  int responseSeconds) throws IOException, InterruptedException {
        if (asyncThread != null && asyncThread.isAlive()) {
            return asyncThread.transact(request, responseSeconds);
        } else {
            throw new IOException("PINPAD port is closed");
        }
    }

    /**
     * Has the same precondition as transact. Any reply already stored in the reader is discarded
     * before waiting.
     */
    public InpasSAProtocol.Message receiveMessage(int responseSeconds) throws IOException, InterruptedException {
        if (asyncThread != null && asyncThread.isAlive()) {
            return asyncThread.receiveMessage(responseSeconds);
        } else {
            throw new IOException("PINPAD port is closed");
        }
    }

    /**
     * The serial parameters offered for this device are 115200 baud, 8 data bits, no parity, one
     * stop bit and no flow control.
     */
    @Override
    protected int[] getCommonBaudRates() {
        return new int[]{115200};
    }

    @Override
    protected int[] getCommonDataBits() {
        return new int[]{ 8 };
    }

    @Override
    protected XmlSerialSettings.Parity[] getCommonParities() {
        return new XmlSerialSettings.Parity[]{XmlSerialSettings.Parity.none};
    }

    @Override
    protected XmlSerialSettings.StopBits[] getCommonStopBits() {
        return new XmlSerialSettings.StopBits[]{XmlSerialSettings.StopBits.one};
    }

    @Override
    protected XmlSerialSettings.FlowControl getCommonFlowControl() {
        return XmlSerialSettings.FlowControl.none;
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new InpasConfigPanel(super.getConfigPanel());
    }

    /**
     * Wraps the base serial settings panel and adds no fields of its own.
     */
    public class InpasConfigPanel extends DeviceConfigPanel {

        private DeviceConfigPanel serialPanel;

        public InpasConfigPanel(DeviceConfigPanel serialPanel) {
            super(new MigLayout("aligny top, alignx left"));
            this.serialPanel = serialPanel;
            add(serialPanel, "Center");
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            // Writes a fresh serial settings object into the config, replacing any serial settings
            // it held. The config must be an XmlAcquiring.
            XmlSerialSettings serial = new XmlSerialSettings();
            serialPanel.saveChanges(serial);
            ((XmlAcquiring) config).setSerialSettings(serial);
        }

        @Override
        public void applyDetectedSettings(Object config) {
            serialPanel.applyDetectedSettings(config);
        }
    }
}
