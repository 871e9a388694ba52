/*
 * Drives a serial-attached EMV card reader through the vendor SDK as a POS terminal for card
 * sales. open or autoDetectDevice probes the listed serial ports and picks one, and
 * startSaleSession then runs each sale on its own thread, which starts the reader on that port and
 * parks until interrupted. SDK callbacks land in CardPresenter, which turns processing stages and
 * reader status into on-screen messages. It hands the approved, declined or error outcome, with
 * slip fields built by createFields, to the listener on the Swing event thread. The nested panel
 * lets the user pick a fixed port or automatic detection and writes that choice into the acquiring
 * settings.
 */
package net.garvetra.tso.hw.acquiring.drivers;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.message.MiuraDeviceStatusChangeMessage;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingStageListener;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent;
import com.ixrenor.android.sdk.processing.impl.EmvProcessingService;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderProblem;
import com.ixrenor.android.sdk.reader.CardReaderState;
import com.ixrenor.android.sdk.reader.CardReaderType;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.miurarxtx.MiuraRxTxDetector;
import com.ixrenor.android.sdk.reader.miurarxtx.MiuraRxTxReader;
import com.ixrenor.android.sdk.reader.rxtx.api.ISerialPort;
import com.ixrenor.android.sdk.reader.rxtx.qbang.RxTxSerialManagerQbang;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.DetectableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.PosTerminal;
import net.garvetra.tso.hw.acquiring.SlipField;

public class Ixrenor implements PosTerminal, DetectableDevice {

    /**
     * -Dixrenor.gatewayUrl=http://127.0.0.1:PORT points both services at another host, e.g. the
     * gateway stand-in of stubs/.
     */
    private static final String GATEWAY_URL = System.getProperty("ixrenor.gatewayUrl", "https://gate.ixrenor.com");
    /**
     * Both endpoints are the gateway base with a fixed path appended; the base is read once from
     * the system property when the class loads, so setting the property later has no effect.
     */
    public static final String CONFIG_URL = GATEWAY_URL + "/rki";
    public static final String PAYMENT_URL = GATEWAY_URL + "/paynet";
    /**
     * These credentials and the endpoint id are sent unchanged in the configuration request and in
     * every sale continuation.
     */
    public static final String MERCHANT_LOGIN = "MERCHANT_LOGIN_PLACEHOLDER";
    public static final String MERCHANT_KEY = "MERCHANT_CONTROL_KEY_PLACEHOLDER";
    public static final long MERCHANT_POINT_ID = 853;

    /**
     * Five stage codes, 0 through 4, named like the stage cases that onStageChanged groups into
     * sending and waiting messages.
     */
    public static final int SALE_SENDING = 0;
    public static final int ADVICE_REQUIRED = 1;
    public static final int ADVICE_SENDING = 2;
    public static final int ADVICE_RESPONSE_WAITING = 3;
    public static final int SALE_RESPONSE_WAITING = 4;

    /**
     * Response statuses matched in onStageChanged; the String switch uses equals, so matching is
     * exact and case-sensitive, and any other status is ignored.
     */
    public static final String APPROVED = "Approved";
    public static final String DECLINED = "Declined";
    public static final String ERROR = "Error";


    /**
     * Current sale thread, replaced on each startSaleSession; both start and stop touch it only
     * while holding this object's monitor.
     */
    private SessionThread sessionThread;
    private XmlSerialSettings serialSettings;
    /**
     * Chosen by open and cleared by close; each SessionThread reads it when its run starts, not
     * when it is built.
     */
    private ISerialPort port;

    public Ixrenor(XmlAcquiring settings) {
        // Null settings leave serialSettings null, which makes open probe every port instead of
        // forcing one.
        this.serialSettings = settings == null ? null : settings.getSerialSettings();
    }

    @Override
    public synchronized void startSaleSession(AcquringListener listener, final BigDecimal amount, final Currency currency, String invoiceId)
            throws AcquiringException {
        // stop previous session
        if (sessionThread != null && sessionThread.isAlive()) {
            // Interrupting wakes the old thread out of its park, and its finally block stops the
            // reader before a new thread is started.
            sessionThread.interrupt();
            try {
                // Waits at most three seconds while holding the monitor, so a concurrent
                // stopSession blocks until this returns.
                sessionThread.join(3000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees that its thread was
                // interrupted.
                Thread.currentThread().interrupt();
                throw new AcquiringException("System is stopping");
            }
            // Still alive after the timeout means the old reader has not been released, so no
            // second thread is started against the same port.
            if (sessionThread.isAlive()) {
                throw new AcquiringException("Couldn't start new MIURA session - previous session is active and is not responding");
            }
        }

        // A Thread can run only once, so every sale gets a fresh SessionThread with its own reader
        // and presenter.
        sessionThread = new SessionThread(listener, amount, currency, invoiceId);
        sessionThread.start();
    }

    @Override
    public synchronized void stopSession() {
        // Only signals the thread and does not wait for it. startSaleSession does the waiting.
        if (sessionThread != null && sessionThread.isAlive()) {
            sessionThread.interrupt();
        }
    }

    @Override
    public void open() throws DeviceNotFoundException {
        // A configured port is matched by name ignoring case and used without probing; a
        // configured name that no listed port has logs a warning and falls through to the failure
        // below without scanning.
        RxTxSerialManagerQbang manager = new RxTxSerialManagerQbang();
        List<? extends ISerialPort> ports = manager.listPorts();

        if (serialSettings != null && serialSettings.getPort() != null) {
            for (ISerialPort port : ports) {
                if (port.getName().equalsIgnoreCase(serialSettings.getPort())) {
                    Main.logger.info("Forcing using miura on {}", port.getName());
                    this.port = port;
                    return;
                }
            }
            Main.logger.warn("Cannot force using Miura on {} since such port is absent in the system", serialSettings.getPort());
        } else {
            // With no port configured, ports are probed in list order and the first that answers
            // wins; a probe exception counts as a miss, so one bad port does not stop the scan.
            for (ISerialPort port : ports) {
                Main.logger.debug("Checking Miura on {}...", port.getName());
                try {
                    boolean connected = MiuraRxTxDetector.isMiuraConnected(port);
                    if (connected) {
                        Main.logger.info("Miura mPOS detected on {}", port.getName());
                        this.port = port;
                        return;
                    }
                } catch (Exception e) {
                    Main.logger.trace("Miura not found", e);
                }
            }
        }

        // Cleared so a failed open leaves no port from an earlier call.
        this.port = null;
        throw new DeviceNotFoundException("Miura mPOS not found");
    }

    @Override
    public void close() {
        this.port = null;
    }

    @Override
    public Object autoDetectDevice() throws DeviceNotFoundException {
        // Same probe as the scan in open, but it leaves this.port untouched and only reports the
        // port name, wrapped in serial settings whose other fields are zero or null; the panel's
        // applyDetectedSettings reads back only that name.
        RxTxSerialManagerQbang manager = new RxTxSerialManagerQbang();
        List<? extends ISerialPort> ports = manager.listPorts();
        for (ISerialPort port : ports) {
            Main.logger.debug("Checking Miura on {}...", port.getName());

            try {
                boolean connected = MiuraRxTxDetector.isMiuraConnected(port);
                if (connected) {
                    return new XmlSerialSettings(port.getName(), 0, 0, null, null, null);
                }
            } catch (Exception e) {
                Main.logger.debug("Couldn't find miura on " + port.getName(), e);
            }
        }
        throw new DeviceNotFoundException();
    }

    @Override
    public String getModelName() {
        return "Miura/IxreNor";
    }

    @Override
    public String[] getAllowedServiceSlugs() {
        return new String[]{"paynet"};
    }

    @Override
    public void doSettlement() throws AcquiringException {
        // Settlement is not supported, and isSettlementRequired reports false.
        throw new AcquiringException("Not supported");
    }

    @Override
    public boolean isSettlementRequired() {
        return false;
    }

    /**
     * Owns one reader for one sale; it is built on the caller's thread and touches the port only
     * in run.
     */
    private class SessionThread extends Thread {
        private MiuraRxTxReader manager;
        private AcquringListener listener;
        private String invoiceId;
        /**
         * A lock used only for waiting, so the park never contends with the outer object's
         * monitor.
         */
        private final Object parking = new Object();

        public SessionThread(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) {
            this.listener = listener;
            this.invoiceId = invoiceId;
            setName("Miura thread");

            CardReaderInfo readerInfo = new CardReaderInfo("Miura", CardReaderType.MIURA, null);
            // The amount goes into both the processing service and the reader context, and the
            // currency as its ISO 4217 code, for example "EUR" for euros.
            EmvProcessingService processingService = new EmvProcessingService(null, readerInfo, amount, currency.getCurrencyCode());

            ReaderConfigContext context = new ReaderConfigContext.Builder()
                    .amount(amount)
                    .currency(currency.getCurrencyCode())
                    .readerInfo(readerInfo)
                    .presenter(new CardPresenter(listener, invoiceId))
                    .processingService(processingService)
                    .build();

            manager = new MiuraRxTxReader(context);
        }

        @Override
        public void run() {
            try {
                // Uses the outer port as it stands now, which is null if open was never called or
                // close has run.
                manager.start(port);
                // Parks on a lock of its own until interrupted: startSaleSession holds the outer
                // monitor while it waits for this thread. Interruption is the only way this
                // session ends once the reader has started.
                synchronized (parking) {
                    // An interrupt already pending when wait is reached makes wait throw at once,
                    // so a stop that arrives during manager.start is not lost.
                    parking.wait();
                }
            } catch (InterruptedException e) {
                // session stopped
            } catch (Exception e) {
                // Start failures other than interruption reach the listener on the Swing event
                // thread as an initialization error carrying the exception message.
                SwingUtilities.invokeLater(() -> listener.initializationError(e.getMessage()));
            } finally {
                try {
                    // Runs on every exit path, so the reader is stopped before the thread ends and
                    // before startSaleSession's join returns.
                    manager.stop();
                } catch (Exception e) {
                    Main.logger.warn("Error stopping miura manager", e);
                }
            }
        }
    }

    /**
     * Receives reader callbacks and, through the listener set in onCard, the processing stage
     * events of one sale; it keeps the invoice id so that acceptance can report it.
     */
    private class CardPresenter implements ICardReaderPresenter, IProcessingStageListener {

        private AcquringListener listener;
        private String invoiceId;

        public CardPresenter(AcquringListener listener, String invoiceId) {
            this.listener = listener;
            this.invoiceId = invoiceId;
        }

        @Override
        public void onStageChanged(final ProcessingStageEvent event) {
            Main.logger.debug("Miura onStageChanged {}", event);

            // Progress messages go to displayMessage on the calling thread, while the outcomes
            // below are posted to the Swing event thread.
            switch (event.type) {
                case SALE_SENDING:
                case ADVICE_REQUIRED:
                case ADVICE_SENDING:
                    listener.displayMessage(CardMessageType.sending);
                    break;
                case ADVICE_RESPONSE_WAITING:
                case SALE_RESPONSE_WAITING:
                    listener.displayMessage(CardMessageType.waiting);
                    break;
                default:
                    // do nothing
            }

            // Every event carrying a status is checked, so the outcome fires on whichever stage
            // first carries one; an event without a response or status only updates the progress
            // message.
            if (event.response != null && event.response.getStatus() != null) {
                switch (event.response.getStatus()) {
                    case Ixrenor.APPROVED:
                        // createFields runs inside the posted task, on the event thread.
                        SwingUtilities.invokeLater(() -> listener.transactionAccepted(createFields(event), invoiceId, null));
                        break;
                    case Ixrenor.DECLINED:
                        SwingUtilities.invokeLater(() -> listener.transactionDeclined(createFields(event)));
                        break;
                    case Ixrenor.ERROR:
                        SwingUtilities.invokeLater(() -> listener.processingError());
                        break;
                    default:
                }
            }
        }

        @Override
        public void cardReaderStateChanged(CardReaderEvent event) {
            Main.logger.debug("Miura cardReaderStateChanged {}", event);

            if (event.getState() == CardReaderState.MIURA_DEVICE_STATUS_CHANGE && event.getMessage() instanceof MiuraDeviceStatusChangeMessage) {
                String s = ((MiuraDeviceStatusChangeMessage) event.getMessage()).statusText;
                // Status text containing PIN in any letter case, such as "Enter Pin", shows the
                // PIN prompt; other status changes are only logged.
                if (s.toUpperCase().contains("PIN")) {
                    listener.displayMessage(CardMessageType.enterPin);
                }
            }
        }

        /**
         * Audio data and reader serial numbers are ignored.
         */
        @Override
        public void onAudioData(short[] shorts, int i) {
        }

        @Override
        public void onReaderSerialNumber(String s) {
        }

        @Override
        public ProcessingContinuation onCard(BankCard bankCard) {
            Main.logger.debug("Miura onCard {}", bankCard);

            // Starts an online sale with the payment endpoint, the merchant credentials and the
            // invoice id as both the order description and the invoice number; listener(this) is
            // what routes stage events back to onStageChanged.
            return ProcessingContinuation.Builder.startSaleOnline()
                    .processingBaseUrl(PAYMENT_URL)
                    .merchantLogin(MERCHANT_LOGIN)
                    .merchantControlKey(MERCHANT_KEY)
                    .merchantEndPointId(MERCHANT_POINT_ID)
                    .orderDescription("iRetail invoice " + invoiceId)
                    .orderInvoiceNumber(invoiceId)
                    .orderMerchantData("iRetail order")
                    .customerPhone("+7 (000) 555-01-00")
                    .customerEmail("servicedesk@support.example")
                    .customerCountry("RUS")
                    .listener(this)
                    .build();
        }

        @Override
        public void onCardError(CardError cardError) {
            Main.logger.debug("Miura onCardError {}", cardError);
            // Card errors and unsupported readers both surface as cardError on the Swing event
            // thread; the unsupported case uses a fixed message.
            SwingUtilities.invokeLater(() -> listener.cardError(cardError.getErrorMessage()));
        }

        @Override
        public void onReaderNotSupported(CardReaderProblem cardReaderProblem) {
            Main.logger.debug("Miura onReaderNotSupported {}", cardReaderProblem);
            SwingUtilities.invokeLater(() -> listener.cardError("Reader not supported"));
        }

        @Override
        public ConfigurationContinuation onConfiguration() {
            Main.logger.debug("Miura onConfiguration");
            // Reader configuration comes from the configuration endpoint and is stored in a
            // directory relative to the process's working directory.
            return new ConfigurationContinuation.Builder()
                    .merchantLogin(MERCHANT_LOGIN)
                    .configurationBaseUrl(CONFIG_URL)
                    .merchantEndPointId(MERCHANT_POINT_ID)
                    .merchantControlKey(MERCHANT_KEY)
                    .configDir(new File("./target/miura"))
                    .build();
        }
    }


    /**
     * Reads only event.response, so callers must make sure it is non-null; missing strings are
     * stored as null, while missing dates and PAN sequence become empty strings.
     */
    public Map<SlipField, String> createFields(ProcessingStageEvent event) {
        Map<SlipField, String> result = new HashMap<>();
        // Short date and short time in the default locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        result.put(SlipField.terminalId, event.response.getTerminalId());
        // EMV tag byte arrays are rendered as hex by Utils.toHex.
        result.put(SlipField.emvAID, Utils.toHex(event.response.getEmvTerminalAid_9F06(), null));
        result.put(SlipField.emvTVR, Utils.toHex(event.response.getEmvTvr_95(), null));
        result.put(SlipField.emvCID, Utils.toHex(event.response.getEmvCid_9f27(), null));
        result.put(SlipField.lastFourDigits, event.response.getLastFourDigits());

        result.put(SlipField.readerProcessingDate, event.response.getReaderProcessingDate() == null ? "" : dateFormat.format(event.response.getReaderProcessingDate()));
        result.put(SlipField.hostProcessingDate, event.response.getPaynetProcessingDate() == null ? "" : dateFormat.format(event.response.getPaynetProcessingDate()));
        result.put(SlipField.acquirerProcessingDate, event.response.getAcquirerProcessingDate() == null ? "" : dateFormat.format(event.response.getAcquirerProcessingDate()));

        result.put(SlipField.emvApplication, event.response.getEmvAppLabel_50());
        result.put(SlipField.emvCVR, Utils.toHex(event.response.getEmvCvr_9F34(), null));
        result.put(SlipField.emvApplicationCryptogramm, Utils.toHex(event.response.getEmvAppCryptogram_9f26(), null));

        // Masking maps the signed byte to 0 through 255 before hex, so byte -1 gives 255, "ff",
        // then "FF", and 1 gives "1" with no leading zero.
        result.put(SlipField.emvPANSequence, event.response.getEmvPanSequence_5f34() == null ? "" : Integer.toString(event.response.getEmvPanSequence_5f34() & 0xFF, 16).toUpperCase());

        result.put(SlipField.cardHolderName, event.response.getCardHolderName());

        result.put(SlipField.RRN, event.response.getRrn());
        result.put(SlipField.authCode, event.response.getAuthApprCode());
        result.put(SlipField.responseCode, event.response.getAuthResponseCode());
        result.put(SlipField.receiptId, event.response.getReceiptId());

        return result;
    }


    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new MiuraConfigPanel();
    }


    /**
     * Edits only the port: index 0 means automatic detection and any other index a fixed port.
     */
    public class MiuraConfigPanel extends DeviceConfigPanel {

        private JComboBox<String> comboPort;

        public MiuraConfigPanel() {
            super(new MigLayout("ins 5, gapy 5, gapx 20, fillx"));

            setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.port")));

            add(new JLabel(Configurator.getString("captions.port.name")), "wrap");
            comboPort = new JComboBox<>();
            comboPort.addItem(Configurator.getString("captions.auto")); // first item is always "Auto"
            for (String s : SerialDevice.getComPorts()) {
                comboPort.addItem(s); // add all available serial ports to combobox
            }
            // Auto is the default; setSelectedItem on this non-editable combo leaves the selection
            // unchanged when the stored port is not among the listed ports, so an absent port
            // shows as Auto.
            comboPort.setSelectedIndex(0);
            if (serialSettings != null && serialSettings.getPort() != null) {
                comboPort.setSelectedItem(serialSettings.getPort()); // select specified or detected serial port
            }
            add(comboPort, "wrap, wmin 70");

        }

        @Override
        public void applyDetectedSettings(Object config) {
            // Takes the settings returned by autoDetectDevice; a port name not in the list leaves
            // the current selection as it is.
            comboPort.setSelectedItem(((XmlSerialSettings) config).getPort());
        }

        @Override
        public void saveChanges(Object config) {
            XmlAcquiring xmlAcquiring = (XmlAcquiring) config;
            XmlSerialSettings xmlSerial = new XmlSerialSettings();

            // Index 0 leaves the port null, which open reads as a request to probe all ports.
            if (comboPort.getSelectedIndex() > 0) {
                xmlSerial.setPort((String) comboPort.getSelectedItem());
            }

            // Replaces the whole serial settings object with one that holds only the port; this
            // instance's own serialSettings is not updated here.
            xmlAcquiring.setSerialSettings(xmlSerial);
        }
    }
}
