/*
 * Drives up to six Soyuz vending boards that share one serial port, and provides the Swing panel
 * that maps their box channels to box numbers. Detection polls addresses 1 to 6, records the ones
 * that answer in detectedBoards and builds the model string. Status polling and dispensing then
 * use those addresses with the shelf and cell layout from the vending configuration. Every
 * exchange goes through sendCommand and receiveReply, which frame bytes as start byte, address,
 * command, length, data and XOR checksum, and which rely on a receive timeout that each caller
 * sets before sending. The panel reads detectedBoards from its enclosing instance.
 */
package net.garvetra.tso.hw.vending.drivers;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCommonVending;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.config.jaxb.main.XmlShelfCellConfig;
import net.garvetra.tso.config.jaxb.main.XmlShelfConfig;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DetectableDevice;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.vending.BoxDispenser;
import net.garvetra.tso.hw.vending.ItemDispenseException;

/**
 * Implementation of protocol for vending machine "Soyuz"
 */
public class SoyuzBoard extends SerialDevice implements DetectableDevice,
    ConfigurableDevice, BoxDispenser {
  /**
   * Board addresses run from 1 to MAX_BOARDS and box channels from 0 to MAX_BOXES - 1; both bounds
   * size the detection loop and the configuration grid.
   */
  private static final int MAX_BOARDS = 6;
  private static final int MAX_BOXES = 16;
  /**
   * Every frame sent or received begins with this byte, and receiveReply discards anything that
   * arrives before it.
   */
  private static final int START_BYTE = 0x55;
  private static final int CMD_GET_SN = 1;
  private static final int CMD_OPEN_BOX = 2;
  private static final int CMD_GET_STATUS = 3;

  /**
   * Filled by detectDevice with one "#address: (Vmajor.minor)" entry per answering board, joined
   * by commas, and appended to the model name; it stays empty until detection runs.
   */
  private String version = "";

  private XmlVendingConfig config;
  /**
   * Holds the addresses that answered the serial number request during detection. Status polling
   * visits only these, and the configuration panel reads them to tick boards; each detection
   * replaces the set.
   */
  private HashSet<Integer> detectedBoards = new HashSet<>();

  public SoyuzBoard(XmlVendingConfig config) {
    // Passes the serial settings from the vending config to the base class, or null when either
    // the config or its settings are absent.
    super(config != null && config.getSerialSettings() != null ? config.getSerialSettings() : null);
    this.config = config;
  }

  /**
   * @param board Number of vending board
   * @param item Number of box
   */
  @Override
  public void dispenseItem(int board, int item) throws ItemDispenseException {
    // Board and channel are first resolved against the configured shelf and cell, so unknown
    // positions fail before any bytes are sent; the cell's number is only logged.
    logger.info("Dispensing from board {} channel {}", board, item);
    XmlShelfConfig xmlShelf = config.getShelf(board);
    if (xmlShelf == null)
      throw new ItemDispenseException("Board #" + board + " not found");
    XmlShelfCellConfig xmlCell = xmlShelf.getCell(item);
    if (xmlCell == null)
      throw new ItemDispenseException("Channel #" + item + " not found");
    logger.info("Box #{}", xmlCell.getNum());

    try {
      // Queries the boards for open doors first, and a door already reported open for this board
      // and channel aborts with code 703. Boards missing from detectedBoards are never polled, so
      // for them this check always passes.
      if (isDoorOpened(board, item)) throw new ItemDispenseException("Code 703: Door is opened prior dispense!");

      Thread.sleep(500);

      // The status check leaves a 200 ms receive timeout on the port, so the 8 s timeout is set
      // again before the open command to allow for the board's reply.
      port.enableReceiveTimeout(8000);
      // The channel is sent as the single data byte. For example, board 2 channel 5 gives the
      // frame 55 02 02 01 05 with checksum 02^02^01^05 = 04.
      sendCommand(port.getOutputStream(), board, CMD_OPEN_BOX, item);
      Message openResponse = receiveReply(port.getInputStream());
      if (openResponse == null) throw new ItemDispenseException("Code 99: Board doesn't respond");
      if (openResponse.data == null || openResponse.data.length < 1)
        throw new ItemDispenseException("Code 98: Incorrect board reply");
      // The first data byte is the board's result: zero means the box opened, and any other value
      // becomes an exception such as "Code 01: Door didn't open" through getCodeDescription.
      if (openResponse.data[0] != 0)
        throw new ItemDispenseException(String.format("Code %02d: %s", openResponse.data[0],
            getCodeDescription(openResponse.data[0])));
    } catch (IOException | UnsupportedCommOperationException e) {
      // Port errors are logged with their cause but reach the caller only as a generic dispense
      // failure.
      logger.warn("I/O error while opening box", e);
      throw new ItemDispenseException("Port I/O error");
    } catch (InterruptedException e) {
      // Restores the interrupt flag that the interrupted sleep cleared, then turns the
      // interruption into a dispense failure.
      Thread.currentThread().interrupt();
      throw new ItemDispenseException("Dispense interrupted");
    }

  }

  /**
   * Polls every detected board through getOpenedBoxes, not only the requested one, and then looks
   * for a matching board and channel.
   */
  private boolean isDoorOpened(int board, int channel) {
    for (StorageBox box : getOpenedBoxes()) {
      if (box.getBoard() == board && box.getChannel() == channel) return true;
    }
    return false;
  }

  @Override
  public String getModelName() {
    return "Soyuz " + version;
  }

  /**
   * Maps the board's nonzero result byte to text; codes other than 1, 8 and 9 give "Unknown
   * error".
   */
  private String getCodeDescription(byte code) {
    switch (code) {
      case 1:
        return "Door didn't open";
      case 8:
        return "Incorrect cell number";
      case 9:
        return "Device error";
      default:
        return "Unknown error";
    }
  }

  /**
   * Merges the open boxes of each detected board. A board that times out, answers badly or has no
   * shelf in the config adds nothing, so failures show up as closed doors.
   */
  @Override
  public Set<StorageBox> getOpenedBoxes() {
    Set<StorageBox> result = new HashSet<>();
    for (int nBoard : detectedBoards) {
      result.addAll(getOpenedBoxes(nBoard));
    }
    return result;
  }

  private Set<StorageBox> getOpenedBoxes(int nBoard) {
    Set<StorageBox> result = new HashSet<>();
    // Only channels listed as cells in this board's shelf config are reported, and a board with no
    // shelf returns an empty set without being queried.
    XmlShelfConfig shelf = config.getShelf(nBoard);
    if (shelf == null) return result;

    try {
      InputStream is = port.getInputStream();
      // A 200 ms timeout keeps polling of silent boards short; dispenseItem raises the timeout
      // again afterwards.
      port.enableReceiveTimeout(200);
      sendCommand(port.getOutputStream(), nBoard, CMD_GET_STATUS);
      Message response = receiveReply(is);
      if (response == null) {
        logger.warn("Timed out while waiting for response");
        return result;
      }

      if (response.data == null || response.data.length < 2) {
        logger.warn("Incorrect response from Soyuz board #{}", nBoard);
        return result;
      }

      // The first two data bytes form a 16-bit mask with the first byte high, so data 0x04, 0x01
      // gives n = 0x0401.
      int n = (response.data[0] & 0xFF) << 8 | (response.data[1] & 0xFF);

      for (XmlShelfCellConfig cell : shelf.getCells()) {
        // For cell position p, the mask is shifted right by 8 when p is 8 or more, and then bit p
        // % 8 is tested. With n = 0x0401, p = 0 tests bit 0 of the low byte and p = 10 tests bit 2
        // of the high byte; both bits are set, so both boxes are reported open.
        if ((((n >> (cell.getPos() / 8) * 8) & (1 << (cell.getPos() % 8)))) != 0) {
          result.add(new StorageBox(nBoard, cell.getPos()));
        }
      }

    } catch (IOException | UnsupportedCommOperationException e) {
      // Ignore I/O error
      logger.warn("I/O error communicating board #" + nBoard, e);
    }

    // Returned whether or not the exchange succeeded; I/O errors are only logged.
    return result;
  }

  /**
   * The serial parameters for this board are fixed, each method giving a single choice: 9600 baud,
   * 8 data bits, no parity, one stop bit and no flow control.
   */
  @Override
  protected int[] getCommonBaudRates() {
    return new int[] {9600};
  }

  @Override
  protected int[] getCommonDataBits() {
    return new int[] {8};
  }

  @Override
  protected XmlSerialSettings.Parity[] getCommonParities() {
    return new XmlSerialSettings.Parity[] {XmlSerialSettings.Parity.none};
  }

  @Override
  protected XmlSerialSettings.StopBits[] getCommonStopBits() {
    return new XmlSerialSettings.StopBits[] {XmlSerialSettings.StopBits.one};
  }

  @Override
  protected XmlSerialSettings.FlowControl getCommonFlowControl() {
    return XmlSerialSettings.FlowControl.none;
  }

  @Override
  public boolean detectDevice(SerialPort port) {
    // Stores the port for later exchanges even when no board answers.
    this.port = port;

    try {

      // With a 100 ms timeout, a silent address ends receiveReply at its first read after one
      // timeout, and the loop moves on to the next address.
      port.enableReceiveTimeout(100);

      InputStream is = port.getInputStream();
      OutputStream os = port.getOutputStream();

      StringBuilder version = new StringBuilder();

      // A fresh set means that boards found in an earlier detection are dropped.
      detectedBoards = new HashSet<Integer>();

      for (int i = 1; i <= MAX_BOARDS; i++) {
        sendCommand(os, i, CMD_GET_SN);

        Message reply = receiveReply(is);
        // A reply counts only if it has more than two data bytes: bytes 0 and 1 are the major and
        // minor version, and the rest is logged as text. For example, board 1 replying with data
        // 2, 3 and text adds the entry "#1: (V2.3)".
        if (reply != null && reply.getData().length > 2) {
          logger.debug("Found SOYUZ board #{}, V{}.{}: {}", i, reply.getData()[0],
              reply.getData()[1], new String(reply.getData(), 2, reply.getData().length - 2));
          detectedBoards.add(i);
          if (version.length() > 0)
            version.append(',');
          version.append('#').append(i).append(": (V");
          version.append(reply.getData()[0]).append('.').append(reply.getData()[1])
              .append(")");
          // Follow up with a status request to the found board
          sendCommand(os, i, CMD_GET_STATUS);
          // The reply to the follow-up status request is read and discarded, so it is consumed
          // before the next address is polled.
          receiveReply(is);
        }
      }

      this.version = version.toString();

      // True when at least one address replied; version and detectedBoards are updated in either
      // case.
      return !detectedBoards.isEmpty();

    } catch (IOException | UnsupportedCommOperationException e) {
      // Ignore
      logger.info("Soyuz board wasn't detected", e);
    }

    // Reached only after an I/O or port error.
    return false;
  }

  /**
   * Builds a frame of start byte, address, command, data length, the arguments as data and a
   * checksum, then writes it in one call. Each Integer argument adds one byte, keeping only its
   * low eight bits, and each byte array adds all its bytes; any other type throws
   * IllegalArgumentException.
   */
  private void sendCommand(OutputStream os, int address, int command, Object... arguments)
      throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    buf.write(START_BYTE);
    buf.write(address);
    buf.write(command);
    buf.write(0); // Data length placeholder

    if (arguments != null) {
      for (Object argument : arguments) {
        if (argument instanceof Integer) {
          buf.write((Integer) argument);
        } else if (argument instanceof byte[]) {
          buf.write((byte[]) argument);
        } else {
          throw new IllegalArgumentException(argument.getClass().getName());
        }
      }
    }

    buf.write(0); // LRC placeholder

    byte[] bufArray = buf.toByteArray();

    // The 260-byte limit leaves at most 255 data bytes after the five fixed bytes, so the length
    // fits the single byte at index 3. That length is the total minus the four header bytes and
    // the checksum byte, so a frame with no arguments has length 0.
    if (bufArray.length > 260) throw new IllegalArgumentException("Command is too long");

    // Poke data length
    bufArray[3] = (byte) (bufArray.length - 4 - 1);

    // Calculate and poke LRC
    byte lrc = 0;
    // The checksum XORs every byte after the start byte up to the last data byte. For example,
    // address 1, command 1 and length 0 give 01^01^00 = 00.
    for (int i = 1; i < bufArray.length - 1; i++)
      lrc ^= bufArray[i];

    bufArray[bufArray.length - 1] = lrc;

    logger.trace("SOYUZ <- {}", SerialDevice.createDumpString(bufArray));

    os.write(bufArray);
  }

  /**
   * Reads one frame and treats a read of -1 as a timeout. It returns null when the first byte
   * times out, when no start byte arrives before a timeout, or when the frame is cut short. Bytes
   * before the start byte are logged as junk, and the received bytes are logged whether the frame
   * is complete or not.
   */
  private Message receiveReply(InputStream is) throws IOException {

    ByteArrayOutputStream buf = new ByteArrayOutputStream();

    int b = is.read();
    if (b == -1) return null;

    try {
      while (b != START_BYTE) {
        buf.write(b);
        b = is.read();
        if (b == -1) return null;
      }
    } finally {
      if (buf.size() > 0) {
        logger.trace("SOYUZ -> (JUNK) {}", SerialDevice.createDumpString(buf.toByteArray()));
        // Starts a new buffer so the frame dump below leaves out the junk bytes.
        buf = new ByteArrayOutputStream();
      }
    }

    try {
      buf.write(b);

      int address = is.read();
      if (address == -1) throw new ProtocolException("Timed out while waiting for address");
      buf.write(address);
      int cmdId = is.read();
      if (cmdId == -1) throw new ProtocolException("Timed out while waiting for command id");
      buf.write(cmdId);
      int len = is.read();
      if (len == -1) throw new ProtocolException("Timed out while waiting for data length");
      buf.write(len);
      // The length byte is read as 0 to 255 and sizes the data array directly; a length of 0 gives
      // an empty array.
      byte[] data = new byte[len];
      for (int i = 0; i < len; i++) {
        b = is.read();
        if (b == -1) throw new ProtocolException("Timed out while waiting for data");
        data[i] = (byte) b;
        buf.write(b);
      }

      // The checksum byte is read so that the whole frame is consumed from the stream.
      int lrc = is.read();
      if (lrc == -1) throw new ProtocolException("Timed out while waiting for LRC");
      buf.write(lrc);
      // TODO calculate LRC and compare

      return new Message(address, cmdId, data);
    } catch (ProtocolException e) {
      logger.trace("SOYUZ incorrect answer: {}", e.getMessage());
      return null;
    } finally {
      logger.trace("SOYUZ -> {}", SerialDevice.createDumpString(buf.toByteArray()));
    }
  }

  /**
   * Holds one parsed reply: the address and command bytes from the header and the data bytes in
   * order.
   */
  private static class Message {
    int address;
    int command;
    byte[] data;

    public Message(int address, int command, byte[] data) {
      this.address = address;
      this.command = command;
      this.data = data;
    }

    public int getAddress() {
      return address;
    }

    public int getCommand() {
      return command;
    }

    public byte[] getData() {
      return data;
    }
  }

  @Override
  public DeviceConfigPanel getConfigPanel() {
    return new SoyuzPanel();
  }

  /**
   * Signals a frame cut short by a timeout. It is thrown and caught inside receiveReply, which
   * turns it into a null reply.
   */
  private static class ProtocolException extends Exception {
    public ProtocolException(String message) {
      super(message);
    }
  }

  /**
   * Edits a grid of MAX_BOARDS rows by MAX_BOXES columns of box numbers, where ticking a board
   * enables its row, plus a second tab of shop window settings. saveChanges writes the grid into
   * the vending config's shelves and the second tab into the global common vending section.
   */
  public class SoyuzPanel extends DeviceConfigPanel {

    /**
     * grid.get(i).get(j) is board i + 1, channel j, and boards.get(i) is the tick box for the same
     * row.
     */
    private List<List<JTextField>> grid = new ArrayList<List<JTextField>>(MAX_BOARDS);
    private List<JCheckBox> boards = new ArrayList<JCheckBox>(MAX_BOARDS);

    private JComboBox<String> comboPort;

    private JCheckBox checkUseAsShopWindow;

    private JCheckBox checkUseAsExtraShopWindow;

    private JCheckBox checkShowBasketAfterChoose;
    private JTextField textWebHookNewOnlineOrder;
    private JTextField textWebHookOnlineHelp;
    private JTextArea textInstructionReturnGoods;
    private JTextArea textInstructionBuyGoodsOnline;
    private JTextArea textInstructionChooseAnotherGoods;

    /**
     * Read once, when the panel is created, from the configuration held by Configurator.
     */
    private XmlConfiguration fullConfig = Configurator.xmlConfig;
    private JSpinner spinMinAmount;


    public SoyuzPanel() {
      super(new MigLayout("gapx 3, gapy 3"));

      JPanel contentPanel = new JPanel(new MigLayout("fill"));
      contentPanel
          .add(new JLabel(Configurator.getString("captions.vending.channels")), "alignx center, wrap, skip 1, spanx 16");
      contentPanel.add(new JLabel(Configurator.getString("captions.vending.board")));
      for (int j = 0; j < MAX_BOXES; j++) {
        contentPanel.add(new JLabel(Integer.toString(j)), "alignx center");
      }

      for (int i = 0; i < MAX_BOARDS; i++) {

        final List<JTextField> cells = new ArrayList<>(MAX_BOXES);
        grid.add(cells);

        final JCheckBox checkBoard = new JCheckBox("#" + (i + 1));
        boards.add(checkBoard);
        contentPanel.add(checkBoard, "newline");
        // Each tick box enables or disables only its own row, because the lambda captures that
        // row's list.
        checkBoard.addActionListener(e -> cells.forEach(f -> f.setEnabled(checkBoard.isSelected())));

        for (int j = 0; j < MAX_BOXES; j++) {
          JTextField cellEdit = new JTextField(3);
          cellEdit.setEnabled(false);
          cells.add(cellEdit);
          contentPanel.add(cellEdit);
        }
      }

      JPanel shopViewPanel = new JPanel(new MigLayout("fill"));
      checkUseAsShopWindow = new JCheckBox(Configurator.getString("captions.vending.shopview.mode"));
      shopViewPanel.add(checkUseAsShopWindow, "wrap, growx");
      checkUseAsExtraShopWindow = new JCheckBox(Configurator.getString("captions.vending.extra.shopview.mode"));
      shopViewPanel.add(checkUseAsExtraShopWindow, "wrap, growx");
      checkShowBasketAfterChoose = new JCheckBox(Configurator.getString("captions.use_show_basket"));
      shopViewPanel.add(checkShowBasketAfterChoose, "wrap");
      shopViewPanel.add(new JLabel("Сумма для блокировки "), "split 2");
      // Starts at 500 and accepts 10 to 10000 in steps of 100.
      spinMinAmount = new JSpinner(new SpinnerNumberModel(500, 10, 10000, 100));
      shopViewPanel.add(spinMinAmount, "wrap");
      shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.webhook.online.order")), "wrap, growx");
      textWebHookNewOnlineOrder = new JTextField(80);
      shopViewPanel.add(textWebHookNewOnlineOrder, "wrap, growx, wmax 85%");
      shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.webhook.online.help")), "wrap, growx");
      textWebHookOnlineHelp = new JTextField(80);
      shopViewPanel.add(textWebHookOnlineHelp, "wrap, growx, wmax 85%");
      shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.inst.return.goods")), "wrap, growx");
      textInstructionReturnGoods = new JTextArea("Добавить инструкцию", 5, 80);
      shopViewPanel.add(textInstructionReturnGoods, "wrap, growx, wmax 85%");
      shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.inst.buy.online")), "wrap, growx");
      textInstructionBuyGoodsOnline = new JTextArea("Добавить инструкцию", 5, 80);
      shopViewPanel.add(textInstructionBuyGoodsOnline, "wrap, growx, wmax 85%");
      shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.inst.choose.other")), "wrap, growx");
      textInstructionChooseAnotherGoods = new JTextArea("Добавить инструкцию", 5, 80);
      shopViewPanel.add(textInstructionChooseAnotherGoods, "wrap, growx, wmax 85%");

      // Shelf positions are 1-based and map to row pos - 1, while cell positions are 0-based
      // columns; entries outside the grid or without a number are skipped. The shop window tab is
      // loaded only inside this branch, so it keeps its defaults when the vending config or its
      // shelf list is null.
      if (SoyuzBoard.this.config != null && SoyuzBoard.this.config.getShelves() != null) {
        for (XmlShelfConfig shelf : SoyuzBoard.this.config.getShelves()) {
          if (shelf.getPos() > 0 && shelf.getPos() <= MAX_BOARDS) {
            boards.get(shelf.getPos() - 1).setSelected(true);
            grid.get(shelf.getPos() - 1).forEach(tf -> tf.setEnabled(true));
            if (shelf.getCells() != null) {
              for (XmlShelfCellConfig cell : shelf.getCells()) {
                if (cell.getPos() >= 0 && cell.getPos() < MAX_BOXES && cell.getNum() != null)
                  grid.get(shelf.getPos() - 1).get(cell.getPos()).setText(cell.getNum().trim());
              }
            }
          }
        }
        if (fullConfig != null && fullConfig.getCommonVending() != null) {
          XmlCommonVending commonVending = fullConfig.getCommonVending();
          checkUseAsShopWindow.setSelected(commonVending.isShopWindowMode());
          checkUseAsExtraShopWindow.setSelected(commonVending.isExtraShopWindowMode());
          checkShowBasketAfterChoose.setSelected(commonVending.isShowItemScreen());
          spinMinAmount.getModel().setValue(commonVending.getMinAmount());
          textWebHookNewOnlineOrder.setText(commonVending.getWebHookNewOnlineOrder());
          textWebHookOnlineHelp.setText(commonVending.getWebHookOnlineHelp());
          textInstructionReturnGoods.setText(commonVending.getHowToReturnGoods());
          textInstructionBuyGoodsOnline.setText(commonVending.getHowToBuyOnline());
          textInstructionChooseAnotherGoods.setText(commonVending.getHowToChooseOther());
        }
      }
      JTabbedPane tabPanes = new JTabbedPane();
      tabPanes.addTab("Настройка торгового автомата", contentPanel);
      tabPanes.addTab("Настройка режима \"Витрина\"", shopViewPanel);

      add(new JScrollPane(tabPanes), "grow");
    }

    @Override
    public void applyDetectedSettings(Object config) {
      // Uncheck all checkboxes
      for (int i = 0; i < MAX_BOARDS; i++) {
        // Replaces the ticks with the addresses from the last detection: every row is unticked and
        // disabled, then each detected address n ticks and enables row n - 1. Text already typed
        // into the fields is kept.
        boards.get(i).setSelected(false);
        for (int j = 0; j < MAX_BOXES; j++) {
          grid.get(i).get(j).setEnabled(false);
        }
      }
      // WARNING Read-only access to detected boards!
      for (int n : detectedBoards) {
        boards.get(n - 1).setSelected(true);
        for (int j = 0; j < MAX_BOXES; j++) {
          grid.get(n - 1).get(j).setEnabled(true);
        }
      }
      if (comboPort != null)
        comboPort.setSelectedItem(((XmlSerialSettings) config).getPort());
    }

    @Override
    public void saveChanges(Object config) throws ConfigurationException {
      // Shelves are keyed by row index and created only for ticked boards with at least one filled
      // cell; unticked rows are left out even if they hold text.
      Map<Integer, XmlShelfConfig> shelves = new HashMap<Integer, XmlShelfConfig>();
      Set<String> used = new HashSet<String>();
      for (int i = 0; i < MAX_BOARDS; i++) {
        if (boards.get(i).isSelected()) {
          for (int j = 0; j < MAX_BOXES; j++) {
            String s = grid.get(i).get(j).getText().trim();
            if (!s.trim().isEmpty()) {
              // Box numbers must be unique across all boards after trimming, so "12" on board 1
              // and " 12" on board 3 are rejected. The first repeat throws before the vending
              // config is changed.
              if (used.contains(s)) {
                throw new ConfigurationException(Configurator.getString("msg.duplicate_box", s));
              }
              used.add(s);
              if (shelves.get(i) == null) {
                shelves.put(i, new XmlShelfConfig());
                shelves.get(i).setCells(new ArrayList<XmlShelfCellConfig>());
                shelves.get(i).setWidth(MAX_BOXES);
                shelves.get(i).setPos(i + 1);
              }
              // Each saved cell gets capacity 1, its column as position and the trimmed text as
              // its number. Its shelf has width MAX_BOXES and position row + 1.
              XmlShelfCellConfig cell = new XmlShelfCellConfig();
              cell.setCapacity(1);
              cell.setPos(j);
              cell.setNum(s);
              shelves.get(i).getCells().add(cell);

            }
          }
        }
      }
      ((XmlVendingConfig) config).setShelves(new ArrayList<>(shelves.values()));
      // A new common vending section is built from the shop window tab on each save, and it
      // replaces the global one when a global configuration is loaded.
      XmlCommonVending commonVending = new XmlCommonVending();
      commonVending.setShopWindowMode(checkUseAsShopWindow.isSelected());
      commonVending.setShowItemScreen(checkShowBasketAfterChoose.isSelected());
      commonVending.setExtraShopWindowMode(checkUseAsExtraShopWindow.isSelected());
      // The spinner value is taken as any Number and narrowed to int.
      commonVending.setMinAmount(((Number) spinMinAmount.getValue()).intValue());
      commonVending.setWebHookNewOnlineOrder(textWebHookNewOnlineOrder.getText());
      commonVending.setWebHookOnlineHelp(textWebHookOnlineHelp.getText());
      commonVending.setHowToReturnGoods(textInstructionReturnGoods.getText());
      commonVending.setHowToBuyOnline(textInstructionBuyGoodsOnline.getText());
      commonVending.setHowToChooseOther(textInstructionChooseAnotherGoods.getText());

      if (Configurator.xmlConfig != null) Configurator.xmlConfig.setCommonVending(commonVending);
    }
  }
}
