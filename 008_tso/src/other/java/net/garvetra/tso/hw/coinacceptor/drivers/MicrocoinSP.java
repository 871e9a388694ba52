/*
 * Drives a ccTalk coin acceptor over a serial port and reports each accepted coin to a
 * CashInController as a credit in one configured currency. The constructor turns the configured
 * coin strings into a set of values. detectDevice then finds the device's address, checks that the
 * manufacturer reply is MSC, builds the model name, programs the channel inhibit mask from those
 * values and starts a background polling thread. That thread reads buffered credit events every
 * 500 ms while input is enabled and every 5000 ms otherwise, maps each credited channel to a coin
 * value through the static channel table, and updates the device state. enableCashInput, reset and
 * close share the object's monitor with the poller and notify it, so a changed enabled flag takes
 * effect at once. The inner MicrocoinPanel edits the currency, accepted coins, capacity and serial
 * settings and writes them back into an XmlCoinAcceptor.
 */
package net.garvetra.tso.hw.coinacceptor.drivers;

import gnu.io.SerialPort;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlCoinsCurrency;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.FlowControl;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.Parity;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.StopBits;
import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.cashin.CashInDriver.State;
import net.garvetra.tso.hw.coinacceptor.CoinAcceptorDriver;
import net.garvetra.tso.hw.coinacceptor.drivers.impl.CCTalkProtocol;
import net.garvetra.tso.utils.CurrencyWrapper;

public class MicrocoinSP extends SerialDevice implements CoinAcceptorDriver, Runnable, Thread.UncaughtExceptionHandler {
    /**
     * ccTalk command header values that the methods below pass to CCTalkProtocol as the command
     * byte.
     */
    public static int CMD_ADDRESS_POLL = 0xfd;
    public static int CMD_GET_SN = 0xf2;
    public static int CMD_GET_MANUFACTURE_ID = 0xf6;
    public static int CMD_GET_DEVICE_TYPE = 0xf5;
    public static int CMD_GET_PRODUCT_CODE = 0xf4;
    public static int CMD_SET_MASTER_INHIBIT = 0xe4;
    public static int CMD_GET_INHIBIT_STATUS = 0xe6;
    public static int CMD_REQUEST_STATUS = 0xe8;
    public static int CMD_SOFT_RESET = 0x01;
    public static int CMD_SET_INHIBIT_CHANNELS = 0xe7;
    public static int CMD_POLL = 0xe5;
                    
    /**
     * Wait between polls, in milliseconds: run picks the shorter period while cash input is
     * enabled and the longer one while it is disabled; notifyAll from enableCashInput, reset or
     * close can end either wait early.
     */
    private static final long ACTIVE_POLL_PERIOD = 500L;
    private static final long IDLE_POLL_PERIOD = 5000L;

    /**
     * For each supported currency, maps a device channel number (1-based) to the coin value
     * credited on that channel. A value can sit on more than one channel, as RUB 1.00 does on 10
     * and 11, so setUpChannels opens every matching channel and the panel removes duplicates. The
     * map's keys also decide which currencies the constructor accepts and the combo box offers.
     */
    private static Map<Currency, Map<Integer, BigDecimal>> channelValues = new HashMap<Currency, Map<Integer, BigDecimal>>();
    static {        
        Map<Integer, BigDecimal> rub = new HashMap<Integer, BigDecimal>();
        rub.put(7, new BigDecimal("10.00"));
        rub.put(10, new BigDecimal("1.00"));
        rub.put(11, new BigDecimal("1.00"));
        rub.put(12, new BigDecimal("2.00"));
        rub.put(13, new BigDecimal("2.00"));
        rub.put(14, new BigDecimal("5.00"));
        rub.put(15, new BigDecimal("5.00"));
        rub.put(16, new BigDecimal("10.00"));
        channelValues.put(Currency.getInstance("RUB"), rub);

        Map<Integer, BigDecimal> eur = new HashMap<Integer, BigDecimal>();
        eur.put(2, new BigDecimal("0.01"));
        eur.put(3, new BigDecimal("0.02"));
        eur.put(4, new BigDecimal("0.05"));
        eur.put(5, new BigDecimal("0.10"));
        eur.put(6, new BigDecimal("0.20"));
        eur.put(7, new BigDecimal("0.50"));
        eur.put(8, new BigDecimal("1.00"));
        eur.put(9, new BigDecimal("2.00"));
        channelValues.put(Currency.getInstance("EUR"), eur);
    }

    private XmlCoinAcceptor settings;
    private Currency currency;
    private String modelName;
    private CashInController listener;
    /**
     * Whether cash input was last enabled; written under the object's monitor by enableCashInput
     * and reset, and read by the poller to choose its wait period and the ready or disabled state.
     */
    private boolean enabled;
    /**
     * Reset by detectDevice and rewritten by the poller after each poll: ready or disabled on an
     * OK reply, failure on a NAK or I/O error.
     */
    private State deviceState = State.not_connected;
    private CCTalkProtocol protocol;
    private Thread deviceThread;
    /**
     * Coin values from the first configured currency; setUpChannels turns them into the channel
     * mask.
     */
    private Set<BigDecimal> enabledCoins = new HashSet<BigDecimal>();

    /**
     * A null settings object gives a driver with no currency and no coins. Only the first currency
     * is read; an unknown ISO code makes Currency.getInstance throw IllegalArgumentException, and
     * a known code missing from channelValues raises ConfigurationException.
     */
    public MicrocoinSP(XmlCoinAcceptor settings) throws ConfigurationException {
        super(settings == null ? null : settings.getSerialSettings());
        this.settings = settings;
        // The currency is set only when the first configured currency lists at least one coin.
        // Otherwise it stays null and setUpChannels inhibits every channel.
        if (settings != null && settings.getCurrencies() != null && settings.getCurrencies().size() > 0) {
            if (settings.getCurrencies().size() != 1) {
                logger.warn("Microcoin SP2 supports only one currency. Only first currency will be used");
            }
            if (settings.getCurrencies().get(0).getCoins() != null && settings.getCurrencies().get(0).getCoins().size() > 0) {
                currency = Currency.getInstance(settings.getCurrencies().get(0).getCode());
                if (!channelValues.containsKey(currency)) {
                    throw new ConfigurationException("Currency " + currency.getCurrencyCode() + " is not supported by this driver/device");
                }

                for (String coin: settings.getCurrencies().get(0).getCoins()) {
                    // Scaling to the currency's fraction digits makes "1" and "1.00" one set
                    // entry, since BigDecimal equality counts scale. setScale without a rounding
                    // mode throws ArithmeticException for a coin with more decimals than the
                    // currency allows, such as 0.015 for EUR.
                    BigDecimal value = new BigDecimal(coin).setScale(currency.getDefaultFractionDigits());
                    enabledCoins.add(value);
                }
            }

        }
    }

    @Override
    public String getModelName() {
        // Null until detectDevice has read the serial number.
        return modelName;
    }

    @Override
    public void setListener(CashInController listener) {
        this.listener = listener;
    }

    @Override
    public void enableCashInput(boolean enable) {
        Main.logger.debug("{} coin acceptor...", enable ? "Enabling" : "Disabling");

        // Master inhibit 1 lets coins in and 0 blocks them; protocol must already have been set by
        // detectDevice.
        try {
            if (!protocol.transactCommand(CMD_SET_MASTER_INHIBIT, new byte[] { enable ? (byte)1 : 0 }).isOk()) {
                Main.logger.warn("NAK received trying enable/disable microcoin");
            }
        } catch (IOException e) {
            Main.logger.warn("Error enabling/disabling coin acceptor", e);
        }

        // The flag is updated even after a NAK or I/O error; notifyAll wakes the poller so it
        // switches between the 500 and 5000 ms periods at once.
        synchronized (this) {
            enabled = enable;
            notifyAll();
        }
    }

    @Override
    public State getDeviceState() {
        return deviceState;
    }

    @Override
    public synchronized boolean reset() {
        // Returns true only when the device acknowledges both the soft reset and the new inhibit
        // mask; without a detected protocol and port it returns false straight away.
        if (protocol != null && port != null) {
            try {
                CCTalkProtocol.Message resp = protocol.transactCommand(CMD_SOFT_RESET);
                if (!resp.isOk()) {
                    return false;
                } else if (setUpChannels()) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                Main.logger.warn("Validator didn't respond on RESET");
            } finally {
                // finally runs on every path through the try, including the returns, so after any
                // reset attempt the driver counts input as disabled and wakes the poller onto the
                // idle period.
                enabled = false;
                notifyAll();
            }
        }

        return false;
    }

    @Override
    public synchronized void close() {
        // Stops the poller before the last inhibit command is sent and the port is closed; an
        // InterruptedException from join is dropped.
        if (deviceThread != null && deviceThread.isAlive()) {
            deviceThread.interrupt();
            try {
                deviceThread.join();
            } catch (InterruptedException e) {}
        }

        // Blocks coin entry with master inhibit 0 before the port closes; an I/O error here is
        // ignored so the port is still closed.
        try {
            protocol.transactCommand(CMD_SET_MASTER_INHIBIT, new byte[] { 0 });
        } catch (IOException e) {}

        enabled = false;
        if (port != null)
            port.close();
    }

    @Override
    public boolean detectDevice(SerialPort port) {
        // The slave address is not known yet, so the device-type query goes out through a protocol
        // bound to address 0.
        protocol = new CCTalkProtocol(port, 0);
        this.port = port;
        deviceState = State.not_connected;

        int slaveAddressId = 0;

        try {
            try {
                protocol.sendMessage(CMD_GET_DEVICE_TYPE, null);
                CCTalkProtocol.Message response;
                // Reads replies until one is OK and its payload text is "Coin acceptor"; any other
                // reply is skipped. An IOException ends the loop without a match, leaving
                // slaveAddressId at 0, and detection goes on at address 0.
                do {
                    response = protocol.readMessage();
                } while (!response.isOk() || response.getPayload() == null || response.getPayload().length <= 0
                        || !("Coin acceptor".equalsIgnoreCase(new String(response.getPayload()))));

                slaveAddressId = response.getSrcAddr();
            } catch (IOException e){
                // ignore
            }

            if (slaveAddressId == -1)
                return false;

            // Rebinds the protocol to the address that answered, so the following commands go to
            // that device.
            protocol = new CCTalkProtocol(port, slaveAddressId);

            CCTalkProtocol.Message response = protocol.transactCommand(CMD_GET_MANUFACTURE_ID);
            if (!response.isOk() || response.getPayload() == null || response.getPayload().length == 0) {
                Main.logger.debug("NAK or incorrect response on get manufacture id");
                return false;
            }
            String manufacture = new String(response.getPayload());
            // Only a manufacturer reply of MSC, in any letter case, is taken as this device.
            if (!"MSC".equalsIgnoreCase(manufacture)) {
                Main.logger.debug("Not a Microcoin device");
                return false;
            }

            response = protocol.transactCommand(CMD_GET_PRODUCT_CODE);
            if (!response.isOk() || response.getPayload() == null || response.getPayload().length == 0) {
                Main.logger.debug("NAK or incorrect response on get product code");
                return false;
            }
            String productCode = new String(response.getPayload());

            response = protocol.transactCommand(CMD_GET_SN);
            // The serial number must be exactly three bytes, least significant first: bytes 0x01,
            // 0x02, 0x03 give 0x030201, which is 197121.
            if (!response.isOk() || response.getPayload() == null || response.getPayload().length != 3) {
                Main.logger.debug("NAK or incorrect response on get S/N");
                return false;
            }
            int serialNumber = (response.getPayload()[0] & 0xff) |
                            ((response.getPayload()[1] & 0xff) << 8) |
                            ((response.getPayload()[2] & 0xff) << 16);

            modelName = String.format("%s %s (S/N %d)", manufacture, productCode, serialNumber);
            // The result is not checked, so detection still succeeds when the device refuses the
            // mask.
            setUpChannels();
        } catch (IOException e) {
            Main.logger.info("Microcoin SP device didn't respond");
            return false;
        }

        // Reached only after every query has succeeded; the poller thread starts here, and
        // uncaughtException starts a replacement if it dies.
        deviceState = State.ready;
        deviceThread = new Thread(this);
        deviceThread.setUncaughtExceptionHandler(this);
        deviceThread.start();

        return true;
    }

    /**
     * Sets bit (channel - 1) for each channel whose value equals an enabled coin; compareTo
     * ignores scale. EUR 1.00 and 2.00 open channels 8 and 9, giving 0x180, sent as {0x80, 0x01}.
     * RUB 1.00 alone opens channels 10 and 11, giving 0x600, sent as {0x00, 0x06}. Returns false
     * on a NAK.
     */
    private boolean setUpChannels() throws IOException{
        int mask = 0;
        if (currency != null) {
            for (BigDecimal coin: enabledCoins) {
                for (Entry<Integer, BigDecimal> e: channelValues.get(currency).entrySet()) {
                    if (coin.compareTo(e.getValue()) == 0) {
                        int channelId = e.getKey();
                        mask |= 1 << (channelId - 1);
                    }
                }
            }
        }

        // The mask is sent low byte first in two bytes, which covers channels 1 to 16. Every
        // channel in channelValues stays within that range. With no currency the mask stays 0,
        // so every channel is inhibited and no coin is taken that could not be credited.
        if (!protocol.transactCommand(CMD_SET_INHIBIT_CHANNELS, new byte[] { (byte) (mask & 0xff), (byte) (mask >> 8) }).isOk()) {
            Main.logger.warn("Couldn't set up inhibit channels for coin acceptor!");
            return false;
        }
        return true;
    }

    public void run() {
        // Names the thread through the field, which detectDevice and uncaughtException set before
        // starting it.
        deviceThread.setName("Coin acceptor thread");

        logger.debug("Coin acceptor thread started");

        // -1 means no poll has been seen yet. The first OK reply only sets the baseline, so
        // credits already in the device buffer at start are not reported.
        int lastPollCounter = -1;

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Waiting on the monitor lets enableCashInput, reset and close cut the pause short
                // with notifyAll; the period comes from enabled at the moment the wait starts.
                synchronized (this) {
                    wait(enabled ? ACTIVE_POLL_PERIOD : IDLE_POLL_PERIOD);
                }

                // The reply is an event counter byte followed by pairs of channel and event bytes.
                CCTalkProtocol.Message response = protocol.transactCommand(CMD_POLL);
                if (response.isOk()) {
                    // Any OK reply counts as contact, so the state follows the enabled flag: ready
                    // when input is on, disabled when it is off.
                    deviceState = enabled ? State.ready : State.disabled;

                    byte[] buffer = response.getPayload();

                    int pollCounter = buffer[0] & 0xff;
                    if (lastPollCounter == -1) {
                        lastPollCounter = pollCounter;
                    }

                    // The poll counter runs 1 to 255 and wraps from 255 to 1, so a negative
                    // difference is taken modulo 255. For example, last 254 and now 2 gives
                    // 2 - 254 + 255 = 3 new events.
                    int newEvents = pollCounter - lastPollCounter;
                    if (newEvents < 0)
                        newEvents += 255;
                    lastPollCounter = pollCounter;

                    // Number of whole channel/event pairs in the reply: an 11-byte payload holds
                    // (11 - 1) / 2 = 5. Any new events beyond that are only logged as lost.
                    int nBufferSize = (buffer.length - 1) / 2;
                    if (newEvents > nBufferSize) {
                        Main.logger.warn("{} events from Microcoin was lost!", newEvents - nBufferSize);
                    }
                    newEvents = Math.min(newEvents, nBufferSize);

                    // Pair i sits at bytes 2i - 1 (channel) and 2i (event). The loop runs from the
                    // highest new pair down to pair 1, so with ccTalk's newest-first layout, coins
                    // are credited oldest first.
                    for (int i = newEvents; i > 0; i--) {
                        int eventId = buffer[i * 2] & 0xff;
                        int channelId = buffer[i * 2 - 1] & 0xff;

                        // An event byte of 0 with a non-zero channel is a credit; every other pair
                        // is skipped.
                        if (eventId == 0 && channelId > 0) {
                            // Looks the channel up in the configured currency's table; a channel
                            // missing from it is logged rather than credited.
                            BigDecimal value = channelValues.get(currency).get(channelId);
                            if (value != null) {
                                listener.cashCredited(currency, value, PayInDeviceType.coinAcceptor);
                            } else {
                                Main.logger.warn("Credited from unknown channel {}!", channelId);
                            }
                        }
                    }

                } else {
                    // A NAK or other non-OK reply marks failure; the next OK poll restores ready
                    // or disabled.
                    deviceState = State.failure;
                }
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                deviceState = State.failure;
            } catch (Exception e) {
                Main.logger.error("Uncaught exception in coin acceptor!");
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("Uncaught exception in Cash in device: " + e.getMessage(), e);
        deviceThread = new Thread(this);
        deviceThread.setUncaughtExceptionHandler(this);
        deviceThread.start();
    }

    /**
     * Common serial settings for this device: 9600 baud, 8 data bits, no parity, one stop bit and
     * no flow control.
     */
    @Override
    protected int[] getCommonBaudRates() {
        return new int[] { 9600 };
    }

    @Override
    protected int[] getCommonDataBits() {
        return new int[] { 8 };
    }

    @Override
    protected Parity[] getCommonParities() {
        return new Parity[] { Parity.none };
    }

    @Override
    protected StopBits[] getCommonStopBits() {
        return new StopBits[] { StopBits.one };
    }

    @Override
    protected FlowControl getCommonFlowControl() {
        return FlowControl.none;
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        // Wraps the serial settings panel from SerialDevice inside the Microcoin panel, which
        // shows it below the coin settings.
        return new MicrocoinPanel(super.getConfigPanel());
    }

    /**
     * Reads the outer driver's settings to fill its controls and writes the edited values into a
     * given XmlCoinAcceptor. There is one card of coin checkboxes per currency in channelValues,
     * and the combo box picks which card is shown and saved.
     */
    public class MicrocoinPanel extends DeviceConfigPanel {
        private JSpinner spinCapacity;
        private JComboBox<CurrencyWrapper> comboCurrency;
        private DeviceConfigPanel serialPanel;
        /**
         * Checkboxes for each currency, filled by createCurrencyPanel; saveChanges reads only the
         * list for the selected currency.
         */
        private Map<Currency, List<JCheckBox>> checkBoxes = new HashMap<Currency, List<JCheckBox>>();
        private JCheckBox checkCapacity;

        public MicrocoinPanel(DeviceConfigPanel serialPanel) {
            super(new MigLayout("ins 0, fillx, gapx 5"));
            this.serialPanel = serialPanel;

            final JPanel coinsPanel = new JPanel(new CardLayout());
            coinsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.accepted_coins")));

            add(new JLabel(Configurator.getString("captions.currency") + ":"));
            comboCurrency = new JComboBox<CurrencyWrapper>();
            // Lists each currency in channelValues, in the map's iteration order.
            for (Entry<Currency, Map<Integer, BigDecimal>> e: channelValues.entrySet()) {
                comboCurrency.addItem(new CurrencyWrapper(e.getKey()));
            }
            add(comboCurrency);

            // Set only when the settings name a currency, and it picks the card whose checkboxes
            // start ticked. Without settings, the default locale's currency is preselected when
            // the locale has one.
            Currency currency = null;
            if (MicrocoinSP.this.settings != null && MicrocoinSP.this.settings.getCurrencies() != null
                    && MicrocoinSP.this.settings.getCurrencies().size() > 0) {
                comboCurrency.setSelectedItem(new CurrencyWrapper(
                        Currency.getInstance(MicrocoinSP.this.settings.getCurrencies().get(0).getCode())));
                currency = Currency.getInstance(MicrocoinSP.this.settings.getCurrencies().get(0).getCode());
            } else {
                Currency c = Currency.getInstance(Locale.getDefault());
                if (c != null) {
                    comboCurrency.setSelectedItem(new CurrencyWrapper(c));
                }
            }

            checkCapacity = new JCheckBox(Configurator.getString("captions.coins_capacity") + ":");
            add(checkCapacity);
            // Capacity counts as set only when the stored value is above 0.
            checkCapacity.setSelected(MicrocoinSP.this.settings != null && MicrocoinSP.this.settings.getCapacity() > 0);

            // A stored capacity outside 0 to 10000 makes SpinnerNumberModel throw
            // IllegalArgumentException; without settings the spinner starts at 10.
            spinCapacity = new JSpinner(new SpinnerNumberModel(
                            MicrocoinSP.this.settings == null ? 10 : MicrocoinSP.this.settings.getCapacity(), 0, 10000, 10));
            add(spinCapacity, "wrap");
            spinCapacity.setEnabled(checkCapacity.isSelected());

            add(coinsPanel, "spanx 4, grow, wrap");

            add(serialPanel, "spanx 4, grow, wrap");

            // Every currency gets a card keyed by its currency code, but only the configured
            // currency receives the saved coin list. The set of table values drops channels that
            // share a value, so RUB shows four boxes.
            for (Entry<Currency, Map<Integer, BigDecimal>> e: channelValues.entrySet()) {
                List<String> enabledCoins = null;
                if (currency != null && e.getKey().equals(currency)) {
                    enabledCoins = MicrocoinSP.this.settings.getCurrencies().get(0).getCoins();
                }
                checkBoxes.put(e.getKey(), new ArrayList<JCheckBox>());
                coinsPanel.add(createCurrencyPanel(e.getKey(), new HashSet<BigDecimal>(e.getValue().values()), enabledCoins),
                        e.getKey().getCurrencyCode());
            }

            // Choosing a currency shows its card. The call after the listener shows the card for
            // the first selection, because setSelectedItem ran before the listener was added.
            comboCurrency.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        CurrencyWrapper c = (CurrencyWrapper) comboCurrency.getSelectedItem();
                        ((CardLayout) coinsPanel.getLayout()).show(coinsPanel, c.getCurrencyCode());
                    }
                }
            });
            ((CardLayout) coinsPanel.getLayout()).show(coinsPanel, ((CurrencyWrapper) comboCurrency.getSelectedItem()).getCurrencyCode());

            checkCapacity.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    spinCapacity.setEnabled(checkCapacity.isSelected());
                }
            });
        }

        /**
         * Makes one checkbox per distinct value in ascending order, labelled by
         * BigDecimal.toString. A box is ticked when a configured coin string compares equal to its
         * value, so "1" ticks the box labelled 1.00. Each box is also added to this currency's
         * list, which must already be in checkBoxes.
         */
        private Component createCurrencyPanel(Currency currency, Collection<BigDecimal> coinValues, List<String> enabledCoins) {
            JPanel p = new JPanel(new MigLayout("fillx, wrap 4"));
            List<JCheckBox> checkBoxes = this.checkBoxes.get(currency);

            List<BigDecimal> sortedCoins = new ArrayList<BigDecimal>(coinValues);
            Collections.sort(sortedCoins);

            for (BigDecimal value: sortedCoins) {
                JCheckBox cb = new JCheckBox(value.toString());
                if (enabledCoins != null) {
                    for (String enabledCoin: enabledCoins) {
                        if (new BigDecimal(enabledCoin).compareTo(value) == 0) {
                            cb.setSelected(true);
                            break;
                        }
                    }
                }
                checkBoxes.add(cb);
                p.add(cb);
            }

            return p;
        }

        @Override
        public void applyDetectedSettings(Object config) {
            // Detected settings reach only the serial part; the coin and capacity fields stay as
            // they are.
            serialPanel.applyDetectedSettings(config);

        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            // Serial settings go into a new XmlSerialSettings that is attached to config before
            // the coins are checked. The saved coins are the labels of the ticked boxes for the
            // selected currency, so they carry the table's scale, such as 0.50.
            XmlSerialSettings xmlSerial = new XmlSerialSettings();
            serialPanel.saveChanges(xmlSerial);
            XmlCoinAcceptor xmlCoinsAcceptor = (XmlCoinAcceptor) config;
            xmlCoinsAcceptor.setSerialSettings(xmlSerial);

            XmlCoinsCurrency xmlCurrency = new XmlCoinsCurrency();
            xmlCurrency.setCoins(new ArrayList<String>());

            Currency c = ((CurrencyWrapper) comboCurrency.getSelectedItem()).getCurrency();
            xmlCurrency.setCode(c.getCurrencyCode());

            for (JCheckBox cb: checkBoxes.get(c)) {
                if (cb.isSelected()) {
                    xmlCurrency.getCoins().add(cb.getText());
                }
            }

            // Saving with no coin ticked throws ConfigurationException, after the serial settings
            // have already been replaced.
            if (xmlCurrency.getCoins().isEmpty()) {
                throw new ConfigurationException(Configurator.getString("msg.no_accepted_coins"));
            }

            // Replaces any stored currencies with this single entry; the constructor reads only
            // the first one.
            xmlCoinsAcceptor.setCurrencies(new ArrayList<XmlCoinsCurrency>());
            xmlCoinsAcceptor.getCurrencies().add(xmlCurrency);

            // An unticked capacity box stores 0, which the panel reads back as no capacity. The
            // spinner's values are Integers because its model was built from int values.
            if (checkCapacity.isSelected()) {
                xmlCoinsAcceptor.setCapacity((Integer)spinCapacity.getValue());
            } else {
                xmlCoinsAcceptor.setCapacity(0);
            }
        }
    }
}
