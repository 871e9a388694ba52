/*
 * Drives a card pin pad on a serial port: it detects the device, runs one payment session at a
 * time on a background thread, and runs settlement on the caller's thread. Messages from the pin
 * pad reach the shared responses queue through the transport's reader, and the detector, the
 * settlement loop or the session thread drains that queue. Replies and requests go out through the
 * shared transport field. Each operation opens the port with a new transport and starts its
 * reader, then stops the reader when it finishes. Start methods block until the session thread
 * reports the terminal's first answer. The pin pad's network requests are relayed by a tunnel
 * thread to a TCP socket.
 */
package net.garvetra.tso.hw.acquiring.drivers;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.PosTerminal;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.acquiring.drivers.impl.SkyTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver for the SkyPOS pin pad terminal connected over a serial port.
 */
public class SkyPosCastles extends SerialDevice implements PosTerminal, SkyTransport.MessageReceiver
{
    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Acquiring configuration, which may be null; it supplies the adjust-time flag to sessions and
     * the initial checkbox state to the config panel.
     */
    private XmlAcquiring settings;
    /**
     * Link to the pin pad for the current operation. Detection, a session and settlement each
     * build a new one on the port, and the code that finishes stops its reader and sets it to
     * null, so anything that sends must run while it is set.
     */
    private SkyTransport transport;

    /**
     * Messages received from the pin pad
     */
    private BlockingQueue<SkyTransport.Message> responses = new LinkedBlockingDeque<>();

    /**
     * Most recent session thread. startSession cancels it if it is still alive, and stopSession
     * asks it to end; both do this through its active flag.
     */
    private BaseSessionThread sessionThread;

    public SkyPosCastles(XmlAcquiring settings)
    {
        // With null settings the superclass gets null serial settings, and the settings field
        // stays null as well.
        super(settings != null ? settings.getSerialSettings() : null);
        this.settings = settings;
    }

    @Override
    protected int[] getCommonBaudRates()
    {
        // Typical serial parameters for this terminal, one choice each: 115200 baud here, then 8
        // data bits, no parity, one stop bit and no flow control below.
        return new int[]{115200};
    }

    @Override
    protected int[] getCommonDataBits()
    {
        return new int[]{8};
    }

    @Override
    protected XmlSerialSettings.Parity[] getCommonParities()
    {
        return new XmlSerialSettings.Parity[]{XmlSerialSettings.Parity.none};
    }

    @Override
    protected XmlSerialSettings.StopBits[] getCommonStopBits()
    {
        return new XmlSerialSettings.StopBits[]{XmlSerialSettings.StopBits.one};
    }

    @Override
    protected XmlSerialSettings.FlowControl getCommonFlowControl()
    {
        return XmlSerialSettings.FlowControl.none;
    }

    @Override
    public boolean detectDevice(SerialPort port)
    {
        // Drop any reader left from an earlier probe before opening a new transport on the port
        // under test.
        if (transport != null)
        {
            transport.stopReader();
            transport = null;
        }
        try
        {
            transport = new SkyTransport(port);
            transport.startReader(this);
            // Discard messages queued by earlier operations so the wait below only sees traffic
            // from this port.
            responses.clear();
            SkyTransport.Message test = new SkyTransport.Message();
            test.setMethod("TestConnection");
            transport.sendMessage(test);

            // lets wait for random read response or test connection
            SkyTransport.Message response = responses.poll(1, TimeUnit.SECONDS);
            // Any message within one second counts, with its method and id unchecked, so both a
            // TestConnection reply and an unsolicited message confirm the device.
            if (response != null)
                return true;
            logger.info("Pin pad doesn't respond");
            return false;
        } catch (IOException | InterruptedException e)
        {
            // Restore the interrupt flag so the caller can still see it; detection itself just
            // reports no device.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            return false;
        } finally
        {
            // Detection always ends with no reader running and transport null, whether the probe
            // succeeded, timed out or failed.
            if (transport != null)
            {
                transport.stopReader();
                transport = null;
            }
        }
    }

    @Override
    public String getModelName()
    {
        return "SkyPOS";
    }

    @Override
    public void stopSession()
    {
        logger.info("Stopping acquiring session...");
        // Only a live session is signalled. The thread answers the pin pad's next
        // ContinueTransaction with break and then ends; this waits at most two seconds for that
        // and returns even if the thread is still running.
        if (sessionThread != null && sessionThread.isAlive())
        {
            sessionThread.active = false;
            try
            {
                sessionThread.join(2000);
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void close()
    {
        if (transport != null)
        {
            transport.stopReader();
            transport = null;
        }

        super.close();
    }

    /**
     * Shared start path for every session kind. It ends any previous session, opens the detected
     * port with a new transport and reader, starts the thread built by threadCreator (called with
     * null), and blocks until that thread reports its first answer. It throws if the old session
     * won't stop within two seconds, the port can't be opened, the wait is interrupted, no answer
     * comes in about two seconds, or the terminal answered with an error.
     */
    private <R extends BaseSessionThread> void startSession(Function<Void, R> threadCreator) throws AcquiringException
    {
        logger.info("Starting acquiring session...");
        if (sessionThread != null && sessionThread.isAlive())
        {
            logger.warn("Previous session is still alive! cancelling...");
            sessionThread.active = false;
            try
            {
                // The old thread gets two seconds to exit; a thread still alive would share the
                // queue and transport with the new one, so starting is refused.
                sessionThread.join(2000);
                if (sessionThread.isAlive())
                    throw new AcquiringException("Previous acquiring session is not responding");
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new AcquiringException("Interrupted");
            }
        }

        // A leftover reader is stopped before the port is opened again for this session.
        if (transport != null)
        {
            transport.stopReader();
            transport = null;
        }

        try
        {
            // port and detected are inherited; a port is opened from the detected device for every
            // session and stored in the inherited field.
            port = openPort(detected);
            transport = new SkyTransport(port);
        } catch (IOException | NoSuchPortException | UnsupportedCommOperationException | PortInUseException e)
        {
            throw new AcquiringException("Port error", e);
        }

        // The reader starts before the thread, and the thread clears the queue itself before
        // sending anything.
        transport.startReader(this);

        sessionThread = threadCreator.apply(null);
        sessionThread.start();
        logger.info("Acquiring session thread {} was created", sessionThread.getClass().getSimpleName());

        // wait until session is established: It must confirm that terminal answers or return error
        for (int i = 0; i<20; i++)
        {
            // Polls every 100 ms, 20 times, so the caller waits about two seconds at most.
            // initiationResult is volatile, so the session thread's write is seen here.
            if (sessionThread.initiationResult != null)
                break;
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
                // On interrupt the flag is restored and the wait ends early, and the checks below
                // decide from whatever the thread has reported so far.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (sessionThread.initiationResult == null)
        {
            // Asking the thread to stop lets it answer break or run out its own stop deadline; its
            // finally block still stops the reader.
            sessionThread.active = false;
            throw new AcquiringException("Can't start payment session, pinpad timed out");
        }
        // Errors are built on the session thread and rethrown here on the caller's thread. Any
        // other non-null value is the terminal's reply, which means the session is running.
        if (sessionThread.initiationResult instanceof AcquiringException)
            throw (AcquiringException) sessionThread.initiationResult;

        logger.info("Acquiring session thread {} was created", sessionThread.getClass().getSimpleName());
    }

    @Override
    public synchronized void startSaleSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException
    {
        // The lambda ignores its Void argument and only defers building the thread until
        // startSession has cancelled the old session and set up the transport.
        startSession(v -> new SaleSessionThread(listener, amount, currency, invoiceId));
    }

    @Override
    public void startRefundSession(AcquringListener listener, String rrn, String invoiceId, Currency currency, BigDecimal amount, BigDecimal originalAmount) throws AcquiringException
    {
        // Arguments are reordered to fit the refund thread's constructor: rrn, amount,
        // originalAmount, currency, invoiceId.
        startSession(v -> new RefundSessionThread(listener, rrn, amount, originalAmount, currency, invoiceId));
    }

    @Override
    public void startAutoreversalSession(AcquringListener listener, Currency currency, String invoiceId) throws AcquiringException
    {
        startSession(v -> new AutoreversalSessionThread(listener, currency, invoiceId));
    }

    @Override
    public void startPreAuthConfirmSession(AcquringListener listener, String rrn, String preAuthCode, String invoiceId, Currency currency, BigDecimal amount) throws AcquiringException
    {
        // Builds a confirmation session from the RRN, amount, currency and invoice id.
        startSession(v -> new PreAuthConfirmSessionThread(listener, rrn, amount, currency, invoiceId));
    }

    @Override
    public void startPreAuthSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException
    {
        startSession(v -> new PreAuthSessionThread(listener, amount, currency, invoiceId));
    }

    @Override
    public void messageReceived(SkyTransport.Message message)
    {
        // Called by the transport's reader for each message. The deque is created without a
        // capacity bound, so add does not block, and consumers poll it with timeouts.
        responses.add(message);
    }

    /**
     * Runs settlement on the caller's thread. It opens the port with a new transport, runs
     * reconciliation and then initialization in that order, and always stops the reader
     * afterwards, even when reconciliation throws.
     */
    @Override
    public void doSettlement() throws AcquiringException
    {
        if (transport != null)
        {
            transport.stopReader();
            transport = null;
        }

        try
        {
            port = openPort(detected);
            transport = new SkyTransport(port);
        } catch (Exception e)
        {
            // Any failure while opening the port, unchecked ones included, is wrapped as a port
            // error.
            throw new AcquiringException("Port error", e);
        }

        transport.startReader(this);

        try
        {
            doReconciliationInternal();
            doInitializeInternal();
        }
        finally
        {
            transport.stopReader();
            transport = null;
        }
    }

    /**
     * Sends Reconciliation, waits for the reply with the same id, then serves the pin pad's
     * requests until a ReconciliationResult with parameters arrives. It returns normally only when
     * that result has Host RC. It throws on one second of silence before the reply, an error
     * reply, a result without Host RC, 45 s without a request, or interruption.
     */
    private void doReconciliationInternal() throws AcquiringException
    {
        SkyTransport.Message startMsg = new SkyTransport.Message("Reconciliation");
        transport.sendMessage(startMsg);
        TcpConnectionTunnel tunnel = null;
        try
        {
            SkyTransport.Message response;
            // todo: a better way of waiting response maybe
            while ((response = responses.poll(1, TimeUnit.SECONDS)) != null)
            {
                // Messages with other ids are skipped. The loop yields null once a full second
                // passes with nothing queued, so a steady flow of unrelated messages keeps it
                // waiting.
                if (startMsg.getId().equals(response.getId()))
                    break;
                response = null;
            }
            if (response == null)
                throw new AcquiringException("Error initiating settlement - pinpad doesn't respond");
            // response is the reply to Reconciliation here, because its id matched.
            if (response.getError() != null)
                throw new AcquiringException("Error: " + response.getError().getMessage());

            // Time of the last request from the pin pad. Only messages with a method refresh it,
            // so bare replies don't extend settlement.
            long lastMsgFromPinPad = System.currentTimeMillis();

            while (true)
            {
                // For example, a request at t=10 s followed by silence ends settlement with a
                // timeout once the clock passes t=55 s; the check runs after every poll, at most
                // about 200 ms apart.
                if (lastMsgFromPinPad != 0 && (System.currentTimeMillis() - lastMsgFromPinPad) > 45000)
                    throw new AcquiringException("Pin pad response timed out");

                SkyTransport.Message message = responses.poll(200, TimeUnit.MILLISECONDS);
                if (message != null && message.getMethod() != null)
                {
                    lastMsgFromPinPad = System.currentTimeMillis();
                    if (message.getMethod().equals("Status"))
                    {
                        // Status and Print requests are acknowledged with Success and otherwise
                        // ignored during settlement.
                        statusReply(message.getId(), "Success");
                    }
                    else if (message.getMethod().equals("ContinueTransaction"))
                    {
                        // Settlement has no active flag, so it always answers continue, whereas a
                        // session can answer break.
                        statusReply(message.getId(), "continue");
                    }
                    else if (message.getMethod().equals("ReconciliationResult"))
                    {
                        // A ReconciliationResult without parameters gets no answer, and the loop
                        // keeps waiting for one that has them.
                        if (message.hasParams())
                        {
                            statusReply(message.getId(), "Success");
                            // Host RC marks a result from the host; without it, the pin pad's Text
                            // parameter becomes the exception message.
                            if (message.getParam("Host RC") != null)
                            {
                                // todo Parse final result
                            }
                            else
                                throw new AcquiringException("Reconciliation error: " + message.getParam("Text"));
                            break;
                        }
                    }
                    else if (message.getMethod().equals("Print"))
                    {
                        statusReply(message.getId(), "Success");
                    }
                    else if (isTunnelMessage(message))
                    {
                        // The first tunnel request, or one after the previous tunnel ended (for
                        // example after Disconnect), starts a new tunnel seeded with it. Later
                        // requests are queued to the running tunnel, so socket I/O never blocks
                        // this loop.
                        if (tunnel == null || !tunnel.isAlive())
                        {
                            tunnel = new TcpConnectionTunnel(message);
                            tunnel.start();
                        }
                        else
                        {
                            tunnel.handleMessage(message);
                        }
                    }
                    else if (message.getMethod().equals("Log"))
                    {
                        statusReply(message.getId(), "Success");
                        // Log requests are acknowledged, and their text goes to the application's
                        // debug log.
                        Main.logger.debug("PINPAD log: {}", message.getParam());
                    }
                    else
                    {
                        // Any other request gets an error reply with its id and code -32601, so
                        // every request from the pin pad is answered.
                        SkyTransport.ErrorMessage tempError = new SkyTransport.ErrorMessage(-32601,
                                "Not implemented yet");
                        tempError.setId(message.getId());
                        transport.sendMessage(tempError);
                    }
                }
            }
        } catch (InterruptedException e)
        {
            // Restore the interrupt flag before reporting the interruption as an
            // AcquiringException.
            Thread.currentThread().interrupt();
            throw new AcquiringException("Settlement was interrupted");
        }
        finally
        {
            // Interrupting a live tunnel makes it leave its take or sleep and close its socket,
            // whether settlement ended normally or threw.
            if (tunnel != null && tunnel.isAlive())
                tunnel.interrupt();
        }
    }

    /**
     * Second settlement step, called by doSettlement only after reconciliation returns normally.
     */
    private void doInitializeInternal()
    {
    }

    @Override
    public boolean isSettlementRequired()
    {
        // Settlement is reported as required for every configuration.
        return true;
    }

    @Override
    public String[] getAllowedServiceSlugs()
    {
        // Service slugs this terminal serves, returned as a new array on each call.
        return new String[]{"external_plastic_cards", "external_plastic_nonitgerated"};
    }

    @Override
    public DeviceConfigPanel getConfigPanel()
    {
        // Wraps the inherited serial settings panel with an extra adjust-time option.
        return new SkyPosConfigPanel(super.getConfigPanel());
    }

    /**
     * Config panel that puts the adjust-time checkbox above the serial panel and writes both back
     * into an XmlAcquiring.
     */
    private class SkyPosConfigPanel extends DeviceConfigPanel
    {
        private DeviceConfigPanel serialPanel;
        /**
         * The label comes from the configurator's resource key; the initial state mirrors settings
         * when they exist.
         */
        private JCheckBox checkAdjustTime = new JCheckBox(Configurator.getString("captions.acquiring.adjustTime"));

        public SkyPosConfigPanel(DeviceConfigPanel serialPanel)
        {
            super(new MigLayout("aligny top, alignx left"));
            add(checkAdjustTime, "wrap");
            this.serialPanel = serialPanel;
            add(serialPanel, "Center");

            // With no settings the checkbox stays unchecked.
            if (settings != null)
                checkAdjustTime.setSelected(settings.isAdjustTime());
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException
        {
            // A new XmlSerialSettings is filled by the serial panel and then set on the config, so
            // config must be an XmlAcquiring or the casts below throw ClassCastException.
            XmlSerialSettings serial = new XmlSerialSettings();
            serialPanel.saveChanges(serial);
            ((XmlAcquiring) config).setAdjustTime(checkAdjustTime.isSelected());
            ((XmlAcquiring) config).setSerialSettings(serial);
        }

        @Override
        public void applyDetectedSettings(Object config)
        {
            // Detected settings go to the serial panel only; the checkbox keeps its state.
            serialPanel.applyDetectedSettings(config);
        }
    }

    ///////////////////////////////////////////////////////////////

    private void statusReply(String id, String result)
    {
        // Builds a reply that carries only the request's id and a result string, and sends it on
        // the current transport. Both session and tunnel threads call this, so transport must be
        // set at the time of the call.
        SkyTransport.Message reply = new SkyTransport.Message();
        reply.setId(id);
        reply.setResult(result);
        transport.sendMessage(reply);
    }

    private static boolean isTunnelMessage(SkyTransport.Message message)
    {
        // The four network verbs are routed to the tunnel. getMethod must be non-null, which every
        // caller checks first.
        return message.getMethod().equals("Connect") ||
                message.getMethod().equals("SendData") ||
                message.getMethod().equals("ReceiveData") ||
                message.getMethod().equals("Disconnect");
    }

    /**
     * Sale session; it differs from the base only by its initial SaleMessage with amount and
     * currency.
     */
    private class SaleSessionThread extends BaseSessionThread
    {

        private BigDecimal amount;
        private Currency currency;

        public SaleSessionThread(AcquringListener listener, BigDecimal amount, Currency currency,
                                 String invoiceId)
        {
            super(listener, invoiceId);
            this.amount = amount;
            this.currency = currency;
        }

        @Override
        protected SkyTransport.Message getInitialMessage()
        {
            return new SkyTransport.SaleMessage(amount, currency);
        }
    }

    /**
     * Refund session; its initial message carries the RRN plus the refund and original amounts.
     */
    private class RefundSessionThread extends BaseSessionThread
    {
        private BigDecimal amount, originalAmount;
        private Currency currency;

        // refund requires RRN and also original amount
        private String rrn;

        public RefundSessionThread(AcquringListener listener, String rrn, BigDecimal amount, BigDecimal originalAmount,
                                   Currency currency, String invoiceId)
        {
            super(listener, invoiceId);
            this.amount = amount;
            this.rrn = rrn;
            this.originalAmount = originalAmount;
            this.currency = currency;
        }

        @Override
        protected SkyTransport.Message getInitialMessage()
        {
            return new SkyTransport.RefundMessage(rrn, amount, originalAmount, currency);
        }
    }

    /**
     * Reverses the last transaction; its initial message needs only the currency.
     */
    private class AutoreversalSessionThread extends BaseSessionThread
    {
        private Currency currency;

        public AutoreversalSessionThread(AcquringListener listener, Currency currency, String invoiceId)
        {
            super(listener, invoiceId);
            this.currency = currency;
        }

        @Override
        protected SkyTransport.Message getInitialMessage()
        {
            return new SkyTransport.ReversalLastMessage(currency);
        }
    }

    /**
     * Pre-authorization session for an amount and currency.
     */
    private class PreAuthSessionThread extends BaseSessionThread
    {
        private BigDecimal amount;
        private Currency currency;

        public PreAuthSessionThread(AcquringListener listener, BigDecimal amount, Currency currency,
                                    String invoiceId)
        {
            super(listener, invoiceId);
            this.currency = currency;
            this.amount = amount;
        }

        @Override
        protected SkyTransport.Message getInitialMessage()
        {
            return new SkyTransport.PreAuthMessage(amount, currency);
        }
    }

    /**
     * Confirms a pre-authorization identified by its RRN for the given amount.
     */
    private class PreAuthConfirmSessionThread extends BaseSessionThread
    {
        private BigDecimal amount;
        private Currency currency;
        private String rrn;

        public PreAuthConfirmSessionThread(AcquringListener listener, String rrn, BigDecimal amount, Currency currency,
                                           String invoiceId)
        {
            super(listener, invoiceId);
            this.currency = currency;
            this.amount = amount;
            this.rrn = rrn;
        }

        @Override
        protected SkyTransport.Message getInitialMessage()
        {
            return new SkyTransport.PreAuthConfirmMessage(rrn, amount, currency);
        }
    }

    /**
     * Runs one transaction with the pin pad on its own thread. run sets the terminal clock if
     * configured, then sends getInitialMessage and records the first reply or an error in
     * initiationResult for startSession. It then answers the pin pad's requests until a Result
     * arrives or a stop completes. Its finally block always stops and clears the shared transport.
     */
    private abstract class BaseSessionThread extends Thread
    {
        /**
         * Every callback below checks this for null first.
         */
        private AcquringListener listener; // optional

        /**
         * Flag that controls the loop of the thread to be stopped. If false - we
         * should only wait for thread to finish.
         */
        private volatile boolean active = true;

        /**
         * A result of the very first response from pin pad (null if no responce),
         * or exception.
         */
        private volatile Object initiationResult = null;

        /**
         * Receipt to show to the user
         */
        private StringBuilder slipReceipt = new StringBuilder();

        /**
         * Tunneling thread for the payments requiring calls to host
         */
        private TcpConnectionTunnel tunnel;

        /**
         * Passed back to the listener only when a transaction is accepted.
         */
        private String invoiceId;

        /**
         * Names the thread and logs any exception that escapes run. By then, run's finally block
         * has already called processingError unless the session ended legally.
         */
        public BaseSessionThread(AcquringListener listener, String invoiceId)
        {
            this.listener = listener;
            this.invoiceId = invoiceId;
            setName("SkyPOS acquiring");
            setUncaughtExceptionHandler((t, ex) -> logger.warn("Unexpected exception in acquiring thread", ex));
        }

        /**
         * Subclasses build the request that starts their transaction type. It is sent once, and
         * its id is used to find the terminal's reply.
         */
        protected abstract SkyTransport.Message getInitialMessage();

        /**
         * Send initial command, wait for confirmation, on errors set status to initiationResult
         */
        @Override
        public void run()
        {
            logger.trace("SKYPos session was started");
            boolean legalInterruption = false; // ok or error message call is needed
            try
            {
                // Drops messages queued since the reader started, so the waits below only see this
                // session's traffic.
                responses.clear();

                // With adjust time on, the clock is set to now and the pin pad's SetDateTime
                // request, found by its Method parameter, is acknowledged. The wait lasts about
                // four seconds, plus up to one more poll.
                if (settings.isAdjustTime())
                {
                    logger.debug("SkyPOS: Adjusting date time");
                    transport.sendMessage(new SkyTransport.SetDateTimeMessage(LocalDateTime.now()));
                    long start = System.currentTimeMillis();
                    do
                    {
                        SkyTransport.Message response = responses.poll(1, TimeUnit.SECONDS);
                        if (response != null)
                        {
                            if ("SetDateTime".equals(response.getParam("Method")))
                            {
                                // Sending success reply
                                SkyTransport.Message reply = new SkyTransport.Message();
                                reply.setId(response.getId());
                                reply.setResult("Success");
                                transport.sendMessage(reply);
                                break;
                            }
                        }
                    } while (System.currentTimeMillis() - start < 4000);
                }

                // Clear again so that leftovers from the time exchange can't be taken for the
                // answer to the initial message.
                responses.clear();

                // A stop requested during the time exchange ends the session before any
                // transaction starts, with no error reported to the listener.
                if (!active)
                {
                    legalInterruption = true;
                    return;
                }

                logger.debug("SkyPOS: sending initial message...");

                SkyTransport.Message msgSale = getInitialMessage();

                transport.sendMessage(msgSale);
                SkyTransport.Message response;
                // todo: a better way of waiting response maybe
                while ((response = responses.poll(1, TimeUnit.SECONDS)) != null)
                {
                    // Replies with other ids are skipped, and the loop yields null after one
                    // silent second.
                    if (msgSale.getId().equals(response.getId()))
                        break;
                    response = null;
                }
                if (response == null)
                {
                    // These failures reach startSession through initiationResult;
                    // legalInterruption keeps the finally block from also calling processingError.
                    initiationResult = new AcquiringException("No response from terminal");
                    legalInterruption = true;
                    return;
                }
                else if (response.getError() != null) // crosschecking that Id equals is not necessary here
                {
                    initiationResult = new AcquiringException("Error: " + response.getError().getMessage());
                    legalInterruption = true;
                    return;
                }
                else
                {
                    // Any non-error reply with the right id marks the session as started.
                    initiationResult = response;
                }

                // -1 means no stop has been seen yet; otherwise it holds the time the stop was
                // first noticed.
                long stopRequest = -1;

                while (true)
                {
                    // the session is stopped by answering "break" to the pin pad, so we wait for it here
                    if (!active)
                    {
                        legalInterruption = true;
                        // After a stop, the loop keeps serving the pin pad for up to five seconds
                        // so that a ContinueTransaction can be answered with break. For example, a
                        // stop noticed at t=0 with no Result by t=5.2 s ends the thread with a
                        // warning but no listener error.
                        if (stopRequest != -1)
                        {
                            if (System.currentTimeMillis() - stopRequest > 5000)
                            {
                                logger.warn("Can't legally stop session with SkyPOS");
                                return;
                            }
                        }
                        else
                        {
                            logger.trace("Interrupting SkyPOS session");
                            stopRequest = System.currentTimeMillis();
                        }
                    }

                    // 200 ms polls keep the active flag and the stop deadline checked several
                    // times a second.
                    SkyTransport.Message message = responses.poll(200, TimeUnit.MILLISECONDS);
                    if (message != null && message.getMethod() != null)
                    {
                        if (message.getMethod().equals("Status"))
                        {
                            // Each Status is acknowledged before it is turned into a prompt for
                            // the listener.
                            statusReply(message.getId(), "Success");
                            handleStatusMessage(message);
                        }
                        else if (message.getMethod().equals("ContinueTransaction"))
                        {
                            // This is the only place a requested stop reaches the pin pad.
                            if (!active)
                            {
                                statusReply(message.getId(), "break");
                            }
                            else
                            {
                                statusReply(message.getId(), "continue");
                            }
                        }
                        else if (message.getMethod().equals("Result"))
                        {
                            // A Result without parameters gets no answer, and the session keeps
                            // waiting.
                            if (message.hasParams())
                            {
                                // one response may be enough
                                statusReply(message.getId(), "Success");
                                // Host RC means the host answered, and handleResult decides
                                // between approval and decline; without it the listener gets
                                // processingError. Either way the session ends legally.
                                if (message.getParam("Host RC") != null)
                                {
                                    // saving and sending cardCode
                                    // Authorization Code is also sent here: Auth Code
                                    // PAN Sequence Number
                                    // Card Name
                                    handleResult(message);
                                }
                                else
                                {
                                    // todo: may be a better message?
                                    if (listener != null)
                                        listener.processingError();
                                }
                                legalInterruption = true;
                                break;
                            }
                        }
                        else if (message.getMethod().equals("Print"))
                        {
                            // only keep last?
                            statusReply(message.getId(), "Success");
                            // Printed parts are kept in order, each ending in CRLF, and the whole
                            // text goes to the listener only on approval.
                            slipReceipt.append(message.getParam()).append("\r\n");
                        }
                        else if (isTunnelMessage(message))
                        {
                            // Same tunnel handling as settlement: one tunnel at a time, recreated
                            // when the previous one has ended.
                            if (tunnel == null || !tunnel.isAlive())
                            {
                                tunnel = new TcpConnectionTunnel(message);
                                tunnel.start();
                            }
                            else
                            {
                                tunnel.handleMessage(message);
                            }
                        }
                        else if (message.getMethod().equals("Log"))
                        {
                            statusReply(message.getId(), "Success");
                            Main.logger.debug("PINPAD log: {}", message.getParam());
                        }
                        else
                        {
                            // Unknown requests get an error reply with their id and code -32601.
                            SkyTransport.ErrorMessage tempError = new SkyTransport.ErrorMessage(-32601,
                                    "Not implemented yet");
                            tempError.setId(message.getId());
                            transport.sendMessage(tempError);
                        }
                    }
                }
            } catch (InterruptedException e)
            {
                // An interrupt during a poll or sleep ends the session. legalInterruption keeps
                // its value, so an interrupt before a final result leads to processingError below.
                logger.info("Interrupted");
            } finally
            {
                logger.trace("SKYPos session was stopped");
                // Interrupting a tunnel that has already ended has no effect.
                if (tunnel != null)
                    tunnel.interrupt();
                // processingError is sent only when the session ended outside a legal path, such
                // as an interrupt or an unexpected exception.
                if (!legalInterruption && listener != null)
                {
                    listener.processingError();
                }

                // Once started, the session owns the transport: it stops the reader and clears the
                // shared field, so the next start or settlement builds a new one.
                transport.stopReader();
                transport = null;
            }
        }

        private void handleStatusMessage(SkyTransport.Message message)
        {
            // Only the listed status texts change the listener's prompt; Connection and Request
            // both show sending, and any other text is ignored.
            if (message.hasParams())
            {
                String st = message.getParam("Status");
                if (st.equals("Payment Method Selection"))
                {
                    if (listener != null)
                        listener.displayMessage(CardMessageType.insertCard);
                }
                else if (st.equals("Cardholder Verification"))
                {
                    if (listener != null)
                        listener.displayMessage(CardMessageType.enterPin);
                }
                else if (st.equals("Connection") || st.equals("Request"))
                {
                    if (listener != null)
                        listener.displayMessage(CardMessageType.sending);
                }
                else if (st.equals("Response"))
                {
                    if (listener != null)
                        listener.displayMessage(CardMessageType.waiting);
                }
            }
        }

        /**
         * Copies the result's RRN, Date and Time joined by a space, Host RC and PAN into slip
         * fields when present, then decides by Code. For example, Code 0 gives transactionAccepted
         * with the invoice id and the collected slip text, while Code 5 gives transactionDeclined
         * with the fields only.
         */
        private void handleResult(SkyTransport.Message message)
        {
            if (listener == null)
                return;
            Map<SlipField, String> fields = new HashMap<>();
            if (message.getParam("RRN") != null)
                fields.put(SlipField.RRN, message.getParam("RRN"));
            if (message.getParam("Date") != null && message.getParam("Time") != null)
            {
                // todo check time format
                fields.put(SlipField.hostProcessingDate,
                        message.getParam("Date") + " " + message.getParam("Time"));
            }
            if (message.getParam("Host RC") != null)
                fields.put(SlipField.responseCode, message.getParam("Host RC"));
            // todo: may be parse something else from the result
            if (message.getParam("PAN") != null)
                fields.put(SlipField.emvPANSequence, message.getParam("PAN"));

            // code 0 means the transaction is approved
            if (Integer.parseInt(message.getParam("Code")) == 0)
                listener.transactionAccepted(fields, invoiceId, slipReceipt.toString());
            else
                listener.transactionDeclined(fields);
        }
    }

    /**
     * Thread that establishes TCP connection on request when a card transaction requires it.
     */
    private class TcpConnectionTunnel extends Thread
    {
        /**
         * Requests from the pin pad waiting for this thread; the session or settlement loop fills
         * it, and run drains it in order.
         */
        private BlockingQueue<SkyTransport.Message> tcpMessages = new LinkedBlockingQueue<>();

        /**
         * Seeded with the request that caused its creation, so that request is handled first.
         */
        private TcpConnectionTunnel(SkyTransport.Message message)
        {
            setName("SkyPOS tcp tunnel");
            tcpMessages.add(message);
        }

        /**
         * Called from the session or settlement thread, which only enqueues and never waits on the
         * socket.
         */
        public void handleMessage(SkyTransport.Message message)
        {
            tcpMessages.add(message);
        }

        @Override
        public void run()
        {
            // One socket at a time; null means no connection, and SendData or ReceiveData then
            // reply Error.
            Socket socket = null;
            try
            {
                // The loop ends on interrupt or Disconnect, and also when take or sleep is
                // interrupted.
                while (!isInterrupted())
                {
                    SkyTransport.Message msg = tcpMessages.take();
                    if (msg.getMethod().equals("Connect"))
                    {
                        // A new Connect replaces any open socket; errors on close are ignored.
                        if (socket != null)
                        {
                            try
                            {
                                socket.close();
                            } catch (IOException e)
                            {
                            }
                            socket = null;
                        }
                        try
                        {
                            socket = new Socket();
                            // Timeout is in seconds, so Timeout 15 gives a 15000 ms connect limit.
                            // Any exception during connect is answered with Error and leaves no
                            // socket.
                            socket.connect(new InetSocketAddress(msg.getParam("Host"), msg.getParamInt("Port")),
                                    msg.getParamInt("Timeout") * 1000);
                            statusReply(msg.getId(), "Success");
                        } catch (Exception e)
                        {
                            logger.warn("Can't establish connection to the financial host at " +
                                    msg.getParam("Host") + ":" + msg.getParamInt("Port"), e);
                            statusReply(msg.getId(), "Error");
                            socket = null;
                        }
                    }
                    else if (msg.getMethod().equals("SendData"))
                    {
                        if (socket != null)
                        {
                            try
                            {
                                // Data arrives Base64 encoded and is written as raw bytes; any
                                // failure, bad Base64 included, is answered with Error.
                                socket.getOutputStream().write(Base64.getDecoder().decode(msg.getParam("Data")));
                                statusReply(msg.getId(), "Success");
                            } catch (Exception e)
                            {
                                logger.warn("Error sending data to host", e);
                                statusReply(msg.getId(), "Error");
                            }
                        }
                        else
                        {
                            logger.warn("Can't send data - no connection");
                            statusReply(msg.getId(), "Error");
                        }
                    }
                    else if (msg.getMethod().equals("ReceiveData"))
                    {
                        if (socket != null)
                        {
                            // reading until timeout, "bytes" received or a pause after the last received byte
                            int bytes = msg.getParamInt("Bytes");
                            // A negative count could never equal n, so it is refused with Error
                            // before any reading.
                            if (bytes < 0)
                            {
                                logger.warn("Invalid number of bytes requested: {}", bytes);
                                statusReply(msg.getId(), "Error");
                                continue;
                            }
                            ByteArrayOutputStream buf = new ByteArrayOutputStream();
                            try
                            {
                                // Integer arithmetic in milliseconds; for example, Timeout 30
                                // gives 30*1000*4/5 = 24000 ms of reading.
                                long to = msg.getParamInt("Timeout") * 1000 * 4 / 5; // 80% of full timeout
                                InputStream is = socket.getInputStream();
                                int n = 0;
                                long start = System.currentTimeMillis();
                                long lastByte = start;
                                // Reads one byte at a time while data is available. It stops when
                                // Bytes bytes are in, the time budget runs out, or 100 ms pass
                                // with nothing new after at least one byte. Bytes 0 means the loop
                                // never runs, so the reply is empty at once.
                                while (System.currentTimeMillis() - start < to && n != bytes)
                                {
                                    if (is.available() > 0)
                                    {
                                        buf.write(is.read());
                                        n++;
                                        lastByte = System.currentTimeMillis();
                                    }
                                    else
                                    {
                                        if (n > 0 && System.currentTimeMillis() - lastByte > 100)
                                            break;
                                        // A 10 ms sleep between availability checks keeps the loop
                                        // from spinning, and an interrupt here ends the whole
                                        // tunnel.
                                        Thread.sleep(10);
                                    }
                                }
                                // The reply result is the Base64 encoding of the data, or an empty
                                // string when nothing arrived.
                                statusReply(msg.getId(), n == 0 ? "" : Base64.getEncoder().encodeToString(
                                        buf.toByteArray()));
                            } catch (IOException e)
                            {
                                logger.warn("Error receiving data from host", e);
                                statusReply(msg.getId(), "Error");
                            }
                        }
                        else
                        {
                            logger.warn("Can't receive data - no connection");
                            statusReply(msg.getId(), "Error");
                        }
                    }
                    else if (msg.getMethod().equals("Disconnect"))
                    {
                        // Disconnect is acknowledged and ends the thread; finally closes the
                        // socket, and the next tunnel request starts a new tunnel.
                        statusReply(msg.getId(), "Success");
                        break;
                    }
                }
            } catch (InterruptedException e)
            {
            } finally
            {
                logger.trace("TCP tunnel stopped");
                // Close errors are ignored because the thread is ending anyway.
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    } catch (IOException e)
                    {
                    }
                }
            }
        }
    }
}
