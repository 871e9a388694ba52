/*
 * Drives a ccTalk coin acceptor over a serial port and supplies its configuration panel.
 * detectDevice broadcasts a device-type request, checks the manufacturer, reads the product code
 * and serial number, sends the channel inhibit mask built from the configured coins, then starts a
 * thread running run. That thread polls every 500 ms while input is enabled and every 5 s
 * otherwise, and turns new credit events into cashCredited calls through the static
 * channel-to-value table. enableCashInput, reset and the poll thread share the enabled flag under
 * the object's monitor, where notifyAll cuts the current wait short. MicrocoinPanel edits
 * currency, accepted coins, capacity and serial settings into an XmlCoinAcceptor.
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
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlCoinsCurrency;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.utils.CurrencyWrapper;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.cashin.CashInDriver;
import net.garvetra.tso.hw.coinacceptor.CoinAcceptorDriver;
import net.garvetra.tso.hw.coinacceptor.drivers.impl.CCTalkProtocol;

/**
 * Acts as its own poll thread's uncaught exception handler. Because run catches Exception, only an
 * Error can end the thread that way, and the handler then starts a replacement.
 */
public class MicrocoinSP extends SerialDevice implements CoinAcceptorDriver, Runnable, Thread.UncaughtExceptionHandler
{
  /**
   * ccTalk header numbers passed to CCTalkProtocol.transactCommand or sendMessage.
   */
  public static int CMD_ADDRESS_POLL = 253;
  public static int CMD_GET_SN = 242;
  public static int CMD_GET_MANUFACTURE_ID = 246;
  public static int CMD_GET_DEVICE_TYPE = 245;
  public static int CMD_GET_PRODUCT_CODE = 244;
  public static int CMD_SET_MASTER_INHIBIT = 228;
  public static int CMD_GET_INHIBIT_STATUS = 230;
  public static int CMD_REQUEST_STATUS = 232;
  public static int CMD_SOFT_RESET = 1;
  public static int CMD_SET_INHIBIT_CHANNELS = 231;
  public static int CMD_POLL = 229;
  
  /**
   * Wait between polls in milliseconds, through Object.wait in run: 500 while input is enabled,
   * 5000 while disabled.
   */
  private static final long ACTIVE_POLL_PERIOD = 500;
  private static final long IDLE_POLL_PERIOD = 5000;
  
  // channel number -> coin value, per supported currency
  private static Map<Currency, Map<Integer, BigDecimal>> channelValues = new HashMap<Currency, Map<Integer, BigDecimal>>();
  static {
    // Only RUB is filled in, so it is the only currency that can be credited or saved by the
    // panel. Several channels share one value, e.g. 10 and 11 both give 1.00, so enabling a value
    // opens every channel carrying it.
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
  }
  /**
   * Also read by the inner MicrocoinPanel for its initial values.
   */
  private XmlCoinAcceptor settings;
  /**
   * Stays null unless the first configured currency lists at least one coin.
   */
  private Currency currency;
  private String modelName;
  private CashInController listener;
  /**
   * Written by enableCashInput, reset and close, and read by the poll thread to choose the wait
   * period and the ready or disabled state.
   */
  private boolean enabled;
  private CashInDriver.State deviceState;
  private CCTalkProtocol protocol;
  private Thread deviceThread;
  /**
   * Coin values at the currency's scale, e.g. "1" becomes 1.00 for RUB.
   */
  private Set<BigDecimal> enabledCoins;
  
  public MicrocoinSP(XmlCoinAcceptor settings) throws ConfigurationException
  {
    // A null settings object is accepted; the superclass then gets null and no currency or coins
    // are set.
    super(settings == null ? null : settings.getSerialSettings());
    deviceState = CashInDriver.State.not_connected;
    enabledCoins = new HashSet<BigDecimal>();
    this.settings = settings;
    if ((settings != null) && (settings.getCurrencies() != null) && (settings.getCurrencies().size() > 0))
    {
      // Extra currencies only cause a warning; everything below reads index 0.
      if (settings.getCurrencies().size() != 1) {
        logger.warn("Microcoin SP2 supports only one currency. Only first currency will be used");
      }
      if ((settings.getCurrencies().get(0)).getCoins() != null && (settings.getCurrencies().get(0)).getCoins().size() > 0)
      {
        currency = Currency.getInstance((settings.getCurrencies().get(0)).getCode());
        // Coins are collected only for a currency in channelValues, so an unsupported one leaves
        // enabledCoins empty and setUpChannels sends a zero mask.
        if (channelValues.containsKey(currency)) {
          for (String coin : (settings.getCurrencies().get(0)).getCoins())
          {
            // setScale without a rounding mode throws ArithmeticException when the string has more
            // fraction digits than the currency, e.g. "1.005" for RUB, and that leaves the
            // constructor.
            BigDecimal value = new BigDecimal(coin).setScale(currency.getDefaultFractionDigits());
            enabledCoins.add(value);
          }
        }
      }
    }
  }
  
  public String getModelName()
  {
    // Null until detectDevice succeeds.
    return modelName;
  }
  
  public void setListener(CashInController listener)
  {
    // Must be set before the poll thread sees a credit, since run calls cashCredited on it
    // directly.
    this.listener = listener;
  }
  
  public void enableCashInput(boolean enable)
  {
    Main.logger.debug("{} coin acceptor...", enable ? "Enabling" : "Disabling");
    try
    {
      // The code sends 1 to enable and 0 to disable; a NAK or IOException is only logged and the
      // local flag below is still updated.
      if (!protocol.transactCommand(CMD_SET_MASTER_INHIBIT, new byte[] { enable ? (byte) 1 : (byte) 0 }).isOk()) {
        Main.logger.warn("NAK received trying enable/disable microcoin");
      }
    }
    catch (IOException e)
    {
      Main.logger.warn("Error enabling/disabling coin acceptor", e);
    }
    // notifyAll wakes the poll thread from its current wait so the new period and state apply at
    // once rather than after up to 5 s.
    synchronized (this)
    {
      enabled = enable;
      notifyAll();
    }
  }
  
  public CashInDriver.State getDeviceState()
  {
    return deviceState;
  }
  
  /**
   * Synchronized so the finally block may call notifyAll; the poll thread also cannot enter its
   * wait block during a reset.
   */
  public synchronized boolean reset()
  {
    if ((protocol == null) || (port == null)) {
      return false;
    }
    try
    {
      // A soft reset, then the inhibit mask is sent again; true only if both are acknowledged.
      CCTalkProtocol.Message resp = protocol.transactCommand(CMD_SOFT_RESET);
      if (!resp.isOk()) {
        return false;
      }
      return setUpChannels();
    }
    catch (IOException e)
    {
      Main.logger.warn("Validator didn't respond on RESET");
    }
    finally
    {
      // Runs after the NAK and IOException paths too, leaving input marked disabled and waking the
      // poller onto the idle period.
      enabled = false;
      notifyAll();
    }
    return false;
  }
  
  public void close()
  {
    // The poll thread is stopped and joined first so it is not using the port while the final
    // inhibit is sent and the port closed.
    if ((deviceThread != null) && (deviceThread.isAlive()))
    {
      deviceThread.interrupt();
      try
      {
        deviceThread.join();
      }
      catch (InterruptedException e) {}
    }
    try
    {
      // Errors from this last inhibit are ignored so the port is still closed.
      protocol.transactCommand(CMD_SET_MASTER_INHIBIT, new byte[] { 0 });
    }
    catch (IOException e) {}
    enabled = false;
    if (port != null) {
      port.close();
    }
  }
  
  public boolean detectDevice(SerialPort port)
  {
    // Address 0 is used for the broadcast; the protocol is rebuilt once the acceptor's own address
    // is known.
    protocol = new CCTalkProtocol(port, 0);
    this.port = port;
    deviceState = CashInDriver.State.not_connected;
    int slaveAddressId = -1;
    try
    {
      try
      {
        // broadcast the device type request and wait for a coin acceptor to answer
        protocol.sendMessage(CMD_GET_DEVICE_TYPE, null);
        CCTalkProtocol.Message response;
        // NAKs, empty replies and other device types are skipped; the loop ends only on a "Coin
        // acceptor" reply or when reading throws. Payloads are decoded with the platform default
        // charset.
        do
        {
          response = protocol.readMessage();
        } while ((!response.isOk()) || (response.getPayload() == null) || (response.getPayload().length <= 0) || 
          (!"Coin acceptor".equalsIgnoreCase(new String(response.getPayload()))));
        // The reply's source address is used for every later command.
        slaveAddressId = response.getSrcAddr();
      }
      catch (IOException e) {}
      // Still -1 means reading threw before a coin acceptor answered.
      if (slaveAddressId == -1) {
        return false;
      }
      protocol = new CCTalkProtocol(port, slaveAddressId);
      CCTalkProtocol.Message response = protocol.transactCommand(CMD_GET_MANUFACTURE_ID);
      if ((!response.isOk()) || (response.getPayload() == null) || (response.getPayload().length == 0))
      {
        Main.logger.debug("NAK or incorrect response on get manufacture id");
        return false;
      }
      String manufacture = new String(response.getPayload());
      // Any other manufacturer string rejects the device even though it answered as a coin
      // acceptor.
      if (!"MSC".equalsIgnoreCase(manufacture))
      {
        Main.logger.debug("Not a Microcoin device");
        return false;
      }
      response = protocol.transactCommand(CMD_GET_PRODUCT_CODE);
      if ((!response.isOk()) || (response.getPayload() == null) || (response.getPayload().length == 0))
      {
        Main.logger.debug("NAK or incorrect response on get product code");
        return false;
      }
      String productCode = new String(response.getPayload());
      response = protocol.transactCommand(CMD_GET_SN);
      // The serial number reply must be exactly three bytes.
      if ((!response.isOk()) || (response.getPayload() == null) || (response.getPayload().length != 3))
      {
        Main.logger.debug("NAK or incorrect response on get S/N");
        return false;
      }
      // 3-byte little-endian serial number
      int serialNumber = response.getPayload()[0] & 0xFF | (response.getPayload()[1] & 0xFF) << 8 | (
        response.getPayload()[2] & 0xFF) << 16;
      // Example: serial bytes 0x01 0x02 0x03 give 0x030201 = 197121, so the name ends "(S/N
      // 197121)".
      modelName = String.format("%s %s (S/N %d)", manufacture, productCode, serialNumber);
      // Its result is not checked here; a NAK only logs a warning and detection still succeeds.
      setUpChannels();
    }
    catch (IOException e)
    {
      Main.logger.info("Microcoin SP device didn't respond");
      return false;
    }
    // The state starts as ready and the poll thread adjusts it on its first poll.
    deviceState = CashInDriver.State.ready;
    deviceThread = new Thread(this);
    deviceThread.setUncaughtExceptionHandler(this);
    deviceThread.start();
    return true;
  }
  
  /**
   * A set bit lets a channel accept coins; the mask goes out low byte first. Example: RUB with
   * 1.00 and 5.00 enabled matches channels 10, 11, 14 and 15, bits 9, 10, 13 and 14, mask 0x6600,
   * bytes 0x00 then 0x66.
   */
  private boolean setUpChannels()
    throws IOException
  {
    int mask = 0;
    if (currency != null)
    {
      // one bit per channel, channel 1 is bit 0
      for (BigDecimal coin : enabledCoins) {
        for (Map.Entry<Integer, BigDecimal> e : channelValues.get(currency).entrySet()) {
          // compareTo rather than equals, so 1.0 and 1.00 match.
          if (coin.compareTo(e.getValue()) == 0)
          {
            int channelId = e.getKey();
            mask |= 1 << channelId - 1;
          }
        }
      }
    }
    // With no currency the mask stays 0, so every channel is inhibited and no coin is taken
    // that could not be credited.
    if (!protocol.transactCommand(CMD_SET_INHIBIT_CHANNELS, new byte[] {(byte)(mask & 0xFF), (byte)(mask >> 8)}).isOk())
    {
      Main.logger.warn("Couldn't set up inhibit channels for coin acceptor!");
      return false;
    }
    return true;
  }
  
  public void run()
  {
    // Set here so a thread restarted by uncaughtException gets the same name.
    deviceThread.setName("Coin acceptor thread");
    logger.debug("Coin acceptor thread started");
    // -1 means no counter seen yet; the first poll adopts its counter and reports no events, so
    // events already buffered before the thread started are not credited.
    int lastPollCounter = -1;
    while (!Thread.currentThread().isInterrupted())
    {
      try
      {
        synchronized (this)
        {
          // Holding the monitor lets enableCashInput and reset end the wait early; an interrupt
          // during the wait throws InterruptedException and ends the loop.
          wait(enabled ? ACTIVE_POLL_PERIOD : IDLE_POLL_PERIOD);
        }
        CCTalkProtocol.Message response = protocol.transactCommand(CMD_POLL);
        if (response.isOk())
        {
          // A good reply also clears an earlier failure state.
          deviceState = (enabled ? CashInDriver.State.ready : CashInDriver.State.disabled);
          byte[] buffer = response.getPayload();
          // first byte is an 8-bit event counter, followed by (channel, event) pairs
          int pollCounter = buffer[0] & 0xFF;
          if (lastPollCounter == -1) {
            lastPollCounter = pollCounter;
          }
          // Handles wrap from 255 to 1. Last 254 and now 2 gives 2 - 254 + 255 = 3 new events.
          int newEvents = pollCounter - lastPollCounter;
          if (newEvents < 0) {
            newEvents += 255;
          }
          lastPollCounter = pollCounter;
          // Complete (channel, event) pairs after the counter, e.g. an 11-byte reply holds 5.
          int nBufferSize = (buffer.length - 1) / 2;
          // More new events than pairs means events fell out of the acceptor's buffer between
          // polls; only the pairs present are handled.
          if (newEvents > nBufferSize) {
            Main.logger.warn("{} events from Microcoin was lost!", newEvents - nBufferSize);
          }
          newEvents = Math.min(newEvents, nBufferSize);
          // Walks from pair newEvents back to pair 1, the one right after the counter, so pair 1
          // is handled last. Example: counter 10 then 12 gives 2 events, read from bytes 3 and 4,
          // then 1 and 2.
          for (int i = newEvents; i > 0; i--)
          {
            int eventId = buffer[(i * 2)] & 0xFF;
            int channelId = buffer[(i * 2 - 1)] & 0xFF;
            // Only pairs with event 0 and a nonzero channel are credited; other pairs are skipped.
            if ((eventId == 0) && (channelId > 0))
            {
              BigDecimal value = channelValues.get(currency).get(channelId);
              if (value != null) {
                listener.cashCredited(currency, value, PayInDeviceType.coinAcceptor);
              } else {
                Main.logger.warn("Credited from unknown channel {}!", channelId);
              }
            }
          }
        }
        else
        {
          // A NAK marks failure; polling continues and a later good reply restores the state.
          deviceState = CashInDriver.State.failure;
        }
      }
      catch (InterruptedException e) {
        break;
      }
      catch (IOException e)
      {
        // Any other Exception below is logged without its stack and the loop carries on.
        deviceState = CashInDriver.State.failure;
      }
      catch (Exception e)
      {
        Main.logger.error("Uncaught exception in coin acceptor!");
      }
    }
  }
  
  /**
   * The new thread replaces deviceThread and starts with its own lastPollCounter of -1, so its
   * first poll is only a baseline.
   */
  public void uncaughtException(Thread t, Throwable e)
  {
    logger.error("Uncaught exception in Cash in device: " + e.getMessage(), e);
    deviceThread = new Thread(this);
    deviceThread.setUncaughtExceptionHandler(this);
    deviceThread.start();
  }
  
  protected int[] getCommonBaudRates()
  {
    // These getters report 9600 baud, 8 data bits, no parity, one stop bit and no flow control.
    return new int[] { 9600 };
  }
  
  protected int[] getCommonDataBits()
  {
    return new int[] { 8 };
  }
  
  protected XmlSerialSettings.Parity[] getCommonParities()
  {
    return new XmlSerialSettings.Parity[] { XmlSerialSettings.Parity.none };
  }
  
  protected XmlSerialSettings.StopBits[] getCommonStopBits()
  {
    return new XmlSerialSettings.StopBits[] { XmlSerialSettings.StopBits.one };
  }
  
  protected XmlSerialSettings.FlowControl getCommonFlowControl()
  {
    return XmlSerialSettings.FlowControl.none;
  }
  
  public DeviceConfigPanel getConfigPanel()
  {
    // Wraps the serial settings panel from SerialDevice inside the coin panel.
    return new MicrocoinPanel(super.getConfigPanel());
  }
  
  /**
   * A non-static inner class, so it reads the driver's settings field.
   */
  public class MicrocoinPanel
    extends DeviceConfigPanel
  {
    private static final long serialVersionUID = 1L;
    private JSpinner spinCapacity;
    private JComboBox<CurrencyWrapper> comboCurrency;
    private DeviceConfigPanel serialPanel;
    /**
     * One checkbox list per known coin currency, filled by createCurrencyPanel and read by
     * saveChanges for the selected currency.
     */
    private Map<Currency, List<JCheckBox>> checkBoxes;
    private JCheckBox checkCapacity;
    
    public MicrocoinPanel(final DeviceConfigPanel serialPanel)
    {
      super(new MigLayout("ins 0, fillx, gapx 5"));
      checkBoxes = new HashMap<Currency, List<JCheckBox>>();
      this.serialPanel = serialPanel;
      // One card per currency, named by currency code and switched by the combo box.
      final JPanel coinsPanel = new JPanel(new CardLayout());
      coinsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.accepted_coins")));
      add(new JLabel(Configurator.getString("captions.currency") + ":"));
      comboCurrency = new JComboBox<CurrencyWrapper>();
      // Offers only currencies from channelValues; another one is added below only as the default.
      for (Map.Entry<Currency, Map<Integer, BigDecimal>> e : MicrocoinSP.channelValues.entrySet()) {
        comboCurrency.addItem(new CurrencyWrapper(e.getKey()));
      }
      add(comboCurrency);
      Currency currency = null;
      // Without saved currencies the default is the shop currency, else the locale's;
      // getInstance(Locale) throws IllegalArgumentException for a locale without a country, and
      // nothing is preselected then.
      if ((settings == null) || (settings.getCurrencies() == null) || (settings.getCurrencies().size() <= 0)) {
        if (ShopConfigPanel.shopCurrency != null) {
          currency = Currency.getInstance(ShopConfigPanel.shopCurrency);
        } else {
          try
          {
            currency = Currency.getInstance(Locale.getDefault());
          }
          catch (IllegalArgumentException e) {}
        }
        if (currency != null)
        {
          CurrencyWrapper cw = new CurrencyWrapper(currency);
          boolean found = false;
          for (int i = 0; i < comboCurrency.getItemCount(); i++) {
            if (comboCurrency.getItemAt(i).equals(cw))
            {
              found = true;
              comboCurrency.setSelectedIndex(i);
              break;
            }
          }
          // A default outside channelValues is still added and selected, but saveChanges rejects
          // it.
          if (!found)
          {
            comboCurrency.addItem(cw);
            comboCurrency.setSelectedItem(cw);
          }
        }
      } else {
        comboCurrency.setSelectedItem(new CurrencyWrapper(Currency.getInstance((settings.getCurrencies().get(0)).getCode())));
        currency = Currency.getInstance((settings.getCurrencies().get(0)).getCode());
      }
      checkCapacity = new JCheckBox(Configurator.getString("captions.coins_capacity") + ":");
      add(checkCapacity);
      // A saved capacity of 0 leaves the box unchecked, and saveChanges writes 0 for an unchecked
      // box.
      checkCapacity.setSelected((settings != null) && (settings.getCapacity() > 0));
      // Range 0 to 10000 in steps of 10, starting at 10 without settings.
      spinCapacity = new JSpinner(new SpinnerNumberModel(settings == null ? 10 : settings.getCapacity(), 0, 10000, 10));
      add(spinCapacity, "wrap");
      spinCapacity.setEnabled(checkCapacity.isSelected());
      
      add(coinsPanel, "spanx 4, grow, wrap");
      
      add(serialPanel, "spanx 4, grow, wrap");
      for (Currency c : CurrencyManager.getKnownCoinCurrencies())
      {
        List<BigDecimal> coins = new ArrayList<BigDecimal>();
        // RUB shows its channel values; other known coin currencies show CurrencyManager's list.
        if (MicrocoinSP.channelValues.containsKey(c)) {
          coins.addAll(MicrocoinSP.channelValues.get(c).values());
        } else {
          coins.addAll(CurrencyManager.getCoins(c));
        }
        List<String> enabledCoins = null;
        // Saved coins tick boxes only on the saved currency's card.
        if ((currency != null) && (c.equals(currency)) && (settings != null) && (settings.getCurrencies() != null) && (settings.getCurrencies().size() > 0))
        {
          enabledCoins = (settings.getCurrencies().get(0)).getCoins();
        }
        checkBoxes.put(c, new ArrayList<JCheckBox>());
        coinsPanel.add(createCurrencyPanel(c, coins, enabledCoins), c.getCurrencyCode());
      }
      comboCurrency.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          // Deselection events are ignored so the card switches once per change.
          if (e.getStateChange() == ItemEvent.SELECTED)
          {
            CurrencyWrapper c = (CurrencyWrapper)comboCurrency.getSelectedItem();
            ((CardLayout)coinsPanel.getLayout()).show(coinsPanel, c.getCurrencyCode());
          }
        }
      });
      ((CardLayout)coinsPanel.getLayout()).show(coinsPanel, ((CurrencyWrapper)comboCurrency.getSelectedItem()).getCurrencyCode());
      checkCapacity.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          spinCapacity.setEnabled(checkCapacity.isSelected());
        }
      });
    }
    
    /**
     * Boxes are labelled by BigDecimal.toString in ascending order; saveChanges stores those
     * labels, which the driver constructor parses back.
     */
    private Component createCurrencyPanel(Currency currency, Collection<BigDecimal> coinValues, List<String> enabledCoins)
    {
      JPanel p = new JPanel(new MigLayout("fillx, wrap 4"));
      List<JCheckBox> checkBoxes = this.checkBoxes.get(currency);
      List<BigDecimal> sortedCoins = new ArrayList<BigDecimal>(coinValues);
      Collections.sort(sortedCoins);
      for (BigDecimal value : sortedCoins)
      {
        JCheckBox cb = new JCheckBox(value.toString());
        if (enabledCoins != null) {
          for (String enabledCoin : enabledCoins) {
            // compareTo lets a saved "1" tick the box labelled 1.00.
            if (new BigDecimal(enabledCoin).compareTo(value) == 0)
            {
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
    
    public void applyDetectedSettings(Object config)
    {
      // Passes detection results to the serial panel unchanged.
      serialPanel.applyDetectedSettings(config);
    }
    
    public void saveChanges(Object config)
      throws ConfigurationException
    {
      // Both checks run before config is touched: the currency must be in channelValues and equal
      // the shop currency code, which a null shopCurrency also fails.
      if (!MicrocoinSP.channelValues.containsKey(((CurrencyWrapper)comboCurrency.getSelectedItem()).getCurrency())) {
        throw new ConfigurationException(Configurator.getString("msg.coinin_currency_not_supported"));
      }
      if (!((CurrencyWrapper)comboCurrency.getSelectedItem()).getCurrency().getCurrencyCode().equals(ShopConfigPanel.shopCurrency)) {
        throw new ConfigurationException(Configurator.getString("msg.coinin_shop_currency"));
      }
      XmlSerialSettings xmlSerial = new XmlSerialSettings();
      // From here config changes, so the no-coins exception below leaves the new serial settings
      // already set on it.
      serialPanel.saveChanges(xmlSerial);
      XmlCoinAcceptor xmlCoinsAcceptor = (XmlCoinAcceptor)config;
      xmlCoinsAcceptor.setSerialSettings(xmlSerial);
      XmlCoinsCurrency xmlCurrency = new XmlCoinsCurrency();
      xmlCurrency.setCoins(new ArrayList<String>());
      Currency c = ((CurrencyWrapper)comboCurrency.getSelectedItem()).getCurrency();
      xmlCurrency.setCode(c.getCurrencyCode());
      for (JCheckBox cb : checkBoxes.get(c)) {
        if (cb.isSelected()) {
          xmlCurrency.getCoins().add(cb.getText());
        }
      }
      if (xmlCurrency.getCoins().isEmpty()) {
        throw new ConfigurationException(Configurator.getString("msg.no_accepted_coins"));
      }
      // Replaces any saved currencies with the single selected one.
      xmlCoinsAcceptor.setCurrencies(new ArrayList<XmlCoinsCurrency>());
      xmlCoinsAcceptor.getCurrencies().add(xmlCurrency);
      if (checkCapacity.isSelected()) {
        xmlCoinsAcceptor.setCapacity((Integer)spinCapacity.getValue());
      } else {
        xmlCoinsAcceptor.setCapacity(0);
      }
    }
  }
}
