/*
 * Drives a card-payment pinpad over a serial line: it probes the port with a DC4 handshake and a
 * terminal-ID query, and runs each payment operation (sale, pre-authorisation, correction, refund,
 * autoreversal, reconciliation) on its own background thread. Each public start method hands
 * startSession a factory for a BaseSessionThread subclass. startSession waits for any live session
 * and the minimum gap, starts the thread, and polls until the thread reports its handshake result.
 * The thread then sends the subclass's tagged request, closes with EOT and reports the outcome to
 * an AcquringListener. Sessions share the transport, the autoreversal flag, the last sale's amount
 * and receipt number, and the end time of the last session.
 */
package net.garvetra.tso.hw.acquiring.drivers;

import gnu.io.SerialPort;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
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
import net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport;
import net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport.OmniException;
import net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport.OmniMessage;
import net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport.TaggedMessage;

import static java.lang.Math.max;
import static net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport.OmniMessage.DC4;
import static net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport.OmniMessage.EOT;

public class OmniKKT extends SerialDevice implements DetectableDevice, PosTerminal {

    /**
     * Set only by detectDevice from tag 66 of the pinpad's reply. getModelName returns null until
     * a probe has stored it.
     */
    private String tid;
    /**
     * Most recently started session. startSession replaces it and stopSession reads it, so a stop
     * always targets the newest thread.
     */
    private BaseSessionThread sessionThread;
    /**
     * Created on the first session and reused by every later one. detectDevice builds its own
     * local transport and never touches this field.
     */
    private OmniTransport transport;
    /**
     * Once set, every new session but an autoreversal fails at initiation with "Autoreversal not
     * performed". The autoreversal clears it when the pinpad answers it.
     */
    public boolean autoReverseRequired;
    
    /**
     * Amount in minor units of the last sale request, stored when the request is built, even if
     * the sale is later declined. A pre-auth confirmation sends it as the original amount.
     */
    private long lastSaleAmount;
    /**
     * Cleared when a sale request is built and set from tag 17 only when that sale is accepted. A
     * correction sends it as the receipt number, so it may be null there.
     */
    private String lastSaleReceiptNo;
    /**
     * Wall-clock time in ms at which the last session thread finished; null until a thread has
     * passed through its finally block.
     */
    private Long lastSession;

    /**
     * Operation codes, sent as the value of TAG_OPER.
     */
    private static final String OPER_GET_TID = "T";
    private static final String OPER_SALE = "S";
    private static final String OPER_AUTOREVERSAL = "r";
    private static final String OPER_CORRECTION = "A";
    private static final String OPER_REFUND = "R";
    private static final String OPER_RECONCILIATION = "L";

    /**
     * Tag keys for the fields of a TaggedMessage, both in requests and in replies.
     */
    private static final String TAG_SESSION_ID = "00";
    private static final String TAG_OPER = "03";
    private static final String TAG_TIDS = "66";
    private static final String TAG_CURRENCY = "52";
    private static final String TAG_AMOUNT = "05";
    private static final String TAG_PAN_MASKED = "01";
    private static final String TAG_RESPONSE_CODE = "06";
    private static final String TAG_AUTH_CODE = "07";
    private static final String TAG_RRN = "58";
    private static final String TAG_CARD_NAME = "04";
    private static final String TAG_DATETIME = "59";
    private static final String TAG_RECEIPT = "RCPT";
    private static final String TAG_TID = "50";
    
    /**
     * Sent only by a sale correction; tag 17 is also read from an accepted sale reply.
     */
    private static final String TAG_NEW_AMOUNT = "15";
    private static final String TAG_RECEIPT_NO = "17";

    // minimal pause between two consecutive pinpad sessions
    private static final long TIME_BETWEEN_SESSIONS = 2000;

    /**
     * With no acquiring settings the serial superclass gets null settings.
     */
    public OmniKKT(XmlAcquiring settings) {
        super(settings != null ? settings.getSerialSettings() : null);
    }

    @Override
    public boolean detectDevice(SerialPort port) {
        OmniTransport transport = new OmniTransport(port);

        try {
            OmniMessage response = null;

            // Drops bytes left on the line so the first reply read is the answer to DC4.
            transport.readOutJunk();

            // DC4 opens a session. The pinpad must answer with ACK and then a tagged message
            // carrying the session id, and each receive waits up to 5 s.
            transport.send(OmniMessage.DC4);

            response = transport.receive(5000);
            if (response != OmniMessage.ACK) {
                logger.debug("No ACK from pinpad");
                return false;
            }

            response = transport.receive(5000);
            if (!(response instanceof TaggedMessage)) {
                logger.info("Not a tagged response");
                return false;
            }
            // Acknowledges the tagged message before the next request is sent.
            transport.send(OmniMessage.ACK);

            // The session id from the pinpad is echoed back in the terminal-ID request.
            String sessionId = ((TaggedMessage) response).getStringValue(TAG_SESSION_ID);
            TaggedMessage req = new TaggedMessage();
            req.addTag(TAG_SESSION_ID, sessionId);
            req.addTag(TAG_OPER, OPER_GET_TID);

            transport.send(req);

            response = transport.receive(5000);
            // An EOT here still counts as a detected pinpad, because it answered the protocol; tid
            // then stays null.
            if (response == OmniMessage.EOT) {
                return true;
            } else if (response != OmniMessage.ACK) {
                logger.debug("No ACK from pinpad");
                return false;
            }

            response = transport.receive(5000);
            if (!(response instanceof TaggedMessage)) {
                logger.info("Not a tagged response");
                return false;
            }

            tid = ((TaggedMessage)response).getStringValue(TAG_TIDS);
            if (tid == null) {
                logger.info("No TIDs in response");
                return false;
            }

            // Closes the session. The reply is read only to clear the line and is not checked.
            transport.send(OmniMessage.EOT);
            transport.receive(5000);

            return true;
        } catch (OmniException.EOTReceived e) {
            return true;
        } catch (IOException | OmniException e) {
            logger.debug("Exception while checking pinpad", e);
            return false;
        }

    }

    @Override
    public boolean isSettlementRequired() {
        return true;
    }

    @Override
    public String[] getAllowedServiceSlugs() {
        return new String[] {
                "external_plastic_cards",
                "external_plastic_nonitgerated"
        };
    }

    @Override
    public String getModelName() {
        return (tid == null ? null : "OMNI POS (TID " + tid + ")");
    }

    /**
     * Blocks the caller until the reconciliation thread reports. If the handshake fails,
     * startSession throws before the wait, so the latch is never awaited on that path.
     */
    @Override
    public void doSettlement() throws AcquiringException {
        // Holds Boolean true on approval or the AcquiringException to throw. Whichever callback
        // fires stores its value before releasing the latch.
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        AcquringListener listener = new AcquringListener() {
            @Override
            public void displayMessageString(String message) { }
            
            @Override
            public void displayMessage(CardMessageType msgType) { }
            
            @Override
            public void transactionDeclined(Map<SlipField, String> fields) {
                logger.warn("Reconciliation declined");
                result.set(new AcquiringException("Reconciliation refused by host"));
                latch.countDown();
            }
            
            @Override
            public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String slipReceipt) {
                logger.warn("Reconciliation approved");
                result.set(true);
                latch.countDown();
            }
            
            @Override
            public void processingError() {
                logger.warn("Reconciliation error");
                result.set(new AcquiringException("Error processing reconciliation"));
                latch.countDown();
            }

            @Override
            public void initializationError(String errorMessage) {
                logger.warn("Reconciliation error");
                result.set(new AcquiringException("Error initializing reconciliation"));
                latch.countDown();
            }

            @Override
            public void cardError(String errorMessage) { }
        };

        // The reconciliation runs on a session thread like any payment, so the gap and
        // live-session rules of startSession apply.
        startSession(v -> new ReconciliationThread(listener));
        try {
            // Waits with no timeout. After a successful handshake, each path in the session
            // thread's run ends by calling processingError, transactionDeclined or
            // transactionAccepted, and each of these releases the latch.
            latch.await();
            if (result.get() instanceof AcquiringException) {
                throw (AcquiringException)result.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AcquiringException("Reconciliation was interrupted");
        }
    }

    /**
     * Interrupting ends a pending transact. During the handshake the thread sends EOT and quits
     * without an initiation result. During the operation the response stays null, so the listener
     * gets processingError and an autoreversal becomes required for every operation but
     * reconciliation.
     */
    @Override
    public void stopSession() {
        if (sessionThread != null) {
            sessionThread.sessionAborted = true;
            // The listener may leave the card screen on the session thread itself, after the result.
            if (sessionThread != Thread.currentThread())
                sessionThread.interrupt();
        }
    }

    /**
     * Pre-authorisation runs the same sale thread and sends the same sale code. Amounts become
     * minor units by multiplying by 100 and truncating: 12.345 gives 1234.5, which becomes 1234.
     */
    @Override
    public void startPreAuthSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException {
        startSession(v -> new SaleSessionThread(listener, currency, amount.multiply(new BigDecimal(100)).longValue(), invoiceId));
    }

    @Override
    public void startPreAuthConfirmSession(AcquringListener listener, String rrn, String preAuthCode, String invoiceId, Currency currency, BigDecimal amount) throws AcquiringException {
        // The original amount is taken from lastSaleAmount, the last sale request built by this
        // driver, and not from a parameter. The receipt number comes from lastSaleReceiptNo when
        // the request is built.
        startSession(v -> new SaleCorrectionSessionThread(listener, rrn, currency, amount.multiply(new BigDecimal(100)).longValue(), lastSaleAmount, invoiceId));
    }

    @Override
    public void startAutoreversalSession(AcquringListener listener, Currency currency, String invoiceId) throws AcquiringException {
        // An autoreversal sends only the operation code and session id; the currency is not sent.
        startSession(v -> new AutoreversalSessionThread(listener, invoiceId));
    }

    @Override
    public void startRefundSession(AcquringListener listener, String rrn, String invoiceId, Currency currency, BigDecimal amount, BigDecimal originalAmount) throws AcquiringException {
        // The refund request carries the new amount and the RRN of the original transaction.
        startSession(v -> new RefundSessionThread(listener, currency, amount.multiply(new BigDecimal(100)).longValue(), rrn, invoiceId));
    }

    @Override
    public void startSaleSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException {
        startSession(v -> new SaleSessionThread(listener, currency, amount.multiply(new BigDecimal(100)).longValue(), invoiceId));
    }
    
    /**
     * Must run on a caller thread other than the session thread, since it may join the current
     * session. The factory is applied to null only after all waiting is done, so no thread object
     * exists when an earlier check throws.
     */
    private <R extends BaseSessionThread> void startSession(Function<Void, R> threadCreator) throws AcquiringException {
        logger.info("Starting acquiring session...");

        // A live previous session gets up to TIME_BETWEEN_SESSIONS to end. If it is still alive
        // after that, no new thread is started.
        if (sessionThread != null && sessionThread.isAlive()) {
            logger.warn("Previous session is still alive! cancelling...");
            try {
                sessionThread.join(TIME_BETWEEN_SESSIONS);
                if (sessionThread.isAlive()) {
                    throw new AcquiringException("Previous acquiring session is not responding");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AcquiringException("Interrupted");
            }
        }
        
        // Keeps the gap after the end of the last session. If it ended 500 ms ago, waitMillis is
        // 2000 - 500 = 1500. The max with 1 keeps the sleep positive when the clock moves past the
        // gap between the check and the subtraction.
        if (lastSession != null && System.currentTimeMillis() - lastSession < TIME_BETWEEN_SESSIONS) {
            long waitMillis = max(1, lastSession - System.currentTimeMillis() + TIME_BETWEEN_SESSIONS);
            logger.trace("Waiting for {} ms between sessions...", waitMillis);
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AcquiringException("Interrupted");
            }
        }

        if (transport == null) {
            transport = new OmniTransport(port);
        }

        // The thread must be stored before start so that stopSession can reach it at once.
        sessionThread = threadCreator.apply(null);
        sessionThread.start();

        // waiting for initiation
        logger.info("Acquiring session thread {} was created", sessionThread.getClass().getSimpleName());

        // This polls 50 times at 100 ms, so the run thread gets about 5 seconds, the handshake
        // timeout, to finish the DC4 handshake. If this wait is interrupted, initiationResult is
        // probably still null, the session thread is interrupted and the caller gets the timeout
        // error below.
        for(int i=0; i < 5 * 10; i++) {
            if (sessionThread.initiationResult != null) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // A null result means the handshake neither finished nor failed in time. The interrupt
        // makes the thread send EOT and quit.
        if (sessionThread.initiationResult == null) {
            sessionThread.interrupt();
            throw new AcquiringException("Can't start payment session, pinpad timed out");
        }

        // On failure the thread has already returned, so its exception is rethrown on the caller's
        // thread.
        if (sessionThread.initiationResult instanceof AcquiringException) {
            throw (AcquiringException)sessionThread.initiationResult;
        }
        logger.info("Acquiring session thread {} was created", sessionThread.getClass().getSimpleName());
    }

    /**
     * Template for one pinpad session. run does the handshake, sends the request, closes with EOT
     * and maps the reply to listener callbacks. Subclasses supply the request and may change the
     * success rule and the need for autoreversal.
     */
    private abstract class BaseSessionThread extends Thread {
        /**
         * Set by stopSession; the shown run method does not read it.
         */
        public volatile boolean sessionAborted;
        protected AcquringListener listener;
        protected String invoiceId;

        /**
         * Null while the handshake is pending, then Boolean.TRUE or an AcquiringException. It is
         * volatile because startSession polls it from another thread. It stays null if the thread
         * is interrupted during the handshake.
         */
        private volatile Object initiationResult = null;

        protected BaseSessionThread(AcquringListener listener, String invoiceId) {
            this.listener = listener;
            this.invoiceId = invoiceId;
        }

        @Override
        public void run() {
            // Checked before the pinpad is contacted. The autoreversal thread is exempt, since it
            // is the only way to clear the flag. This return is outside the try, so lastSession is
            // not updated.
            if (autoReverseRequired && !(this instanceof AutoreversalSessionThread)) {
                logger.warn("Can't start new session - autoreversal failed");
                initiationResult = new AcquiringException("Autoreversal not performed");
                return;
            }

            try {
                String sessionId;

                try {
                    // Sends DC4 and waits up to 5 s for the tagged reply whose session id the
                    // operation request must carry.
                    TaggedMessage response = transport.transact(DC4, 5000);
                    sessionId = response.getStringValue(TAG_SESSION_ID);
                } catch (IOException e) {
                    initiationResult = new AcquiringException("I/O error", e);
                    return;
                } catch (OmniException e) {
                    initiationResult = new AcquiringException("Incorrect pinpad response", e);
                    return;
                } catch (InterruptedException e) {
                    // Interrupted by the startSession timeout or by stopSession: EOT closes the
                    // half-open session, and an error from that send is ignored.
                    try {
                        transport.send(OmniMessage.EOT);
                        return;
                    } catch (OmniException e1) {
                        return;
                    }
                }

                // Set before the request is sent, so startSession returns while the customer is
                // still at the pinpad.
                initiationResult = Boolean.TRUE;

                try {
                    TaggedMessage response = null;

                    // For a sale this call also updates lastSaleAmount and clears
                    // lastSaleReceiptNo.
                    TaggedMessage request = getOperationMessage();
                    request.addTag(TAG_SESSION_ID, sessionId);

                    try {
                        // Waits up to 60 s for the operation reply. An interrupt leaves response
                        // null and is treated like a timeout.
                        response = transport.transact(request, 60000);
                    } catch (InterruptedException ignored) { }

                    // EOT is sent after every reply or timeout to end the session.
                    transport.send(OmniMessage.EOT);

                    if (response == null) {
                        // cancelled or terminal doesn't respond
                        logger.debug("Pinpad response timed out or cancelled");
                        // With no reply the outcome is unknown, so an operation that could have
                        // moved money blocks later sessions until it is reversed.
                        if (needAutoReverse()) {
                            autoReverseRequired = true;
                        }
                        listener.processingError();
                    } else {
                        // Any reply to an autoreversal clears the flag, even a declined one.
                        if (this instanceof AutoreversalSessionThread) {
                            autoReverseRequired = false;
                        }
                        Map<SlipField, String> slipFields = new HashMap<>();
                        slipFields.put(SlipField.lastFourDigits, response.getStringValue(TAG_PAN_MASKED));

                        String rc = response.getStringValue(TAG_RESPONSE_CODE);
                        slipFields.put(SlipField.responseCode, response.getStringValue(TAG_RESPONSE_CODE));
                        slipFields.put(SlipField.authCode, response.getStringValue(TAG_AUTH_CODE));
                        slipFields.put(SlipField.RRN, response.getStringValue(TAG_RRN));
                        slipFields.put(SlipField.cardType, response.getStringValue(TAG_CARD_NAME));
                        slipFields.put(SlipField.terminalId, response.getStringValue(TAG_TID));

                        // A missing response code counts as a decline, so isSuccessRC never sees
                        // null.
                        if (rc == null || !isSuccessRC(rc)) {
                            listener.transactionDeclined(slipFields);
                        } else {
                            // The receipt goes through processReceipt first. lastSaleReceiptNo is
                            // set after the listener returns, so a correction started inside the
                            // callback sees it as null.
                            listener.transactionAccepted(slipFields, invoiceId, processReceipt(response.getStringValue(TAG_RECEIPT)));

                            if (this instanceof SaleSessionThread) {
                                lastSaleReceiptNo = response.getStringValue(TAG_RECEIPT_NO);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A communication failure leaves the outcome unknown, so a best-effort EOT is
                    // sent and the autoreversal flag is raised as for a timeout.
                    logger.error("Error communicating with pinpad", e);
                    try {
                        transport.send(OmniMessage.EOT);
                    } catch (OmniException ignored) { }
                    if (needAutoReverse())
                        autoReverseRequired = true;
                    listener.processingError();
                } catch (OmniException.EOTReceived e) {
                    logger.debug("Acquring session was cancelled");
                    listener.processingError();
                } catch (OmniException e) {
                    logger.warn("Processing error: ", e);
                    listener.processingError();
                } catch (Exception e) {
                    logger.error("Unexpected error in processing", e);
                    try {
                        transport.send(OmniMessage.EOT);
                    } catch (OmniException ignored) { }
                    if (needAutoReverse())
                        autoReverseRequired = true;
                    listener.processingError();
                }
            } finally {
                // Runs on every return inside the try, including a failed or interrupted
                // handshake, so the next session always waits the full gap.
                lastSession = System.currentTimeMillis();
            }
        }

        /**
         * Codes accepted as approval for payment operations; reconciliation replaces this rule.
         */
        protected boolean isSuccessRC(String rc) {
            return rc.equals("00") || rc.equals("000") || rc.equals("OFF") || rc.equals("Y1") || rc.equals("Y2") || rc.equals("Y3");
        }

        /**
         * Returns the receipt unchanged; the subclasses shown do not override it.
         */
        protected String processReceipt(String receipt) {
            return receipt;
        }

        protected abstract TaggedMessage getOperationMessage();

        /**
         * A lost reply requires an autoreversal by default; only reconciliation overrides this.
         */
        protected boolean needAutoReverse() {
            return true;
        }
    }

    /**
     * Used for both sale and pre-authorisation sessions.
     */
    private class SaleSessionThread extends BaseSessionThread {
        private long amount;
        private Currency currency;

        protected SaleSessionThread(AcquringListener listener, Currency currency, long amount, String invoiceId) {
            super(listener, invoiceId);
            this.currency = currency;
            this.invoiceId = invoiceId;
            this.amount = amount;
        }

        /**
         * Runs on the session thread just before the request is sent, so the stored sale state
         * matches what the pinpad receives.
         */
        @Override
        protected TaggedMessage getOperationMessage() {
            // remembered for a later sale correction
            lastSaleAmount = amount;
            lastSaleReceiptNo = null;

            TaggedMessage msg = new TaggedMessage();
            msg.addTag(TAG_OPER, OPER_SALE);
            // ISO 4217 numeric code as text, for example "978" for EUR.
            msg.addTag(TAG_CURRENCY, Integer.toString(currency.getNumericCode()));
            msg.addTag(TAG_AMOUNT, Long.toString(amount));
            return msg;
        }
    }

    /**
     * Refund of an earlier transaction named by its RRN, for an amount in minor units.
     */
    private class RefundSessionThread extends BaseSessionThread {
        private long amount;
        private String rrn;
        private Currency currency;
        
        protected RefundSessionThread(AcquringListener listener, Currency currency, long amount, String rrn, String invoiceId) {
            super(listener, invoiceId);
            this.invoiceId = invoiceId;
            this.amount = amount;
            this.rrn = rrn;
            this.currency = currency;
        }

        @Override
        protected TaggedMessage getOperationMessage() {
            TaggedMessage msg = new TaggedMessage();
            msg.addTag(TAG_OPER, OPER_REFUND);
            msg.addTag(TAG_CURRENCY, Integer.toString(currency.getNumericCode()));
            msg.addTag(TAG_AMOUNT, Long.toString(amount));
            msg.addTag(TAG_RRN, rrn);
            return msg;
        }
    }

    /**
     * Needs only the operation code and the session id that run adds.
     */
    private class AutoreversalSessionThread extends BaseSessionThread {

        protected AutoreversalSessionThread(AcquringListener listener, String invoiceId) {
            super(listener, invoiceId);
        }

        @Override
        protected TaggedMessage getOperationMessage() {
            TaggedMessage msg = new TaggedMessage();
            msg.addTag(TAG_OPER, OPER_AUTOREVERSAL);
            return msg;
        }
    }

    /**
     * Sends both the original and the new amount in minor units, with the RRN and the receipt
     * number of the last accepted sale, which is null if no sale was accepted.
     */
    private class SaleCorrectionSessionThread extends BaseSessionThread {

        private String rrn;
        private Currency currency;
        private long newAmount;
        private long originalAmount;
        
        public SaleCorrectionSessionThread(AcquringListener listener, String rrn, Currency currency, long newAmount, long originalAmount, String invoiceId) {
            super(listener, invoiceId);
            this.rrn = rrn;
            this.currency = currency;
            this.newAmount = newAmount;
            this.originalAmount = originalAmount;
        }

        @Override
        protected TaggedMessage getOperationMessage() {
            TaggedMessage msg = new TaggedMessage();
            msg.addTag(TAG_OPER, OPER_CORRECTION);
            msg.addTag(TAG_AMOUNT, Long.toString(originalAmount));
            msg.addTag(TAG_NEW_AMOUNT, Long.toString(newAmount));
            msg.addTag(TAG_RRN, rrn);
            msg.addTag(TAG_RECEIPT_NO, lastSaleReceiptNo);
            return msg;
        }
    }

    /**
     * Reconciliation never raises the autoreversal flag, and only the code "OK" counts as success.
     */
    private class ReconciliationThread extends BaseSessionThread {
        private ReconciliationThread(AcquringListener listener) {
            super(listener, null);
        }

        @Override
        protected TaggedMessage getOperationMessage() {
            TaggedMessage msg = new TaggedMessage();
            msg.addTag(TAG_OPER, OPER_RECONCILIATION);
            return msg;
        }

        @Override
        protected boolean needAutoReverse() {
            return false;
        }

        @Override
        protected boolean isSuccessRC(String rc) {
            return rc.equals("OK");
        }
    }

    /**
     * Default serial parameters: 115200 baud, 8 data bits, no parity, one stop bit and no flow
     * control.
     */
    protected int[] getCommonBaudRates() {
        return new int[] { 115200 };
    }
    protected int[] getCommonDataBits() {
        return new int[] { 8 };
    }
    protected XmlSerialSettings.Parity[] getCommonParities() {
        return new XmlSerialSettings.Parity[] { XmlSerialSettings.Parity.none };
    }
    protected XmlSerialSettings.StopBits[] getCommonStopBits() {
        return new XmlSerialSettings.StopBits[] { XmlSerialSettings.StopBits.one };
    }
    protected XmlSerialSettings.FlowControl getCommonFlowControl() {
        return XmlSerialSettings.FlowControl.none;
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        // Wraps the serial settings panel from the superclass, so the pinpad is configured only by
        // its serial parameters.
        return new OmniConfigPanel(super.getConfigPanel());
    }

    private class OmniConfigPanel extends  DeviceConfigPanel {

        private DeviceConfigPanel serialPanel;

        public OmniConfigPanel(DeviceConfigPanel serialPanel) {
            super(new MigLayout("aligny top, alignx left"));
            this.serialPanel = serialPanel;
            add(serialPanel, "Center");
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            // Fills a fresh serial settings object and replaces the one in the config. The config
            // must be an XmlAcquiring, or the cast throws.
            XmlSerialSettings serial = new XmlSerialSettings();
            serialPanel.saveChanges(serial);
            ((XmlAcquiring)config).setSerialSettings(serial);
        }

        @Override
        public void applyDetectedSettings(Object config) {
            // Detected settings are passed on unchanged to the serial panel.
            serialPanel.applyDetectedSettings(config);
        }
    }
}
