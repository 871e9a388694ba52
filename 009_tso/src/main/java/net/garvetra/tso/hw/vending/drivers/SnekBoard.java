/*
 * Drives a spiral vending board over a serial port using ASCII command lines. detectDevice and
 * dispenseItem both drain pending input, send a CMD2 command ending in CR LF, and read replies
 * with readLine, matching each against CMD_PATTERN. Dispensing keeps reading until OK, an ignored
 * optic error or a failure, and resends while the board reports busy. The port is the inherited
 * field that detectDevice sets, and dispenseItem is synchronized, so concurrent dispenses on one
 * driver run one after another. SnekPanel adds shelf widths, cell capacities and two flags to the
 * base class's serial settings panel and saves them into the vending configuration.
 */
package net.garvetra.tso.hw.vending.drivers;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.config.jaxb.main.XmlShelfCellConfig;
import net.garvetra.tso.config.jaxb.main.XmlShelfConfig;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.vending.ItemDispenseException;
import net.garvetra.tso.hw.vending.VendingDispenser;

/**
 * Driver for SNEK vending control board
 *
 */
public class SnekBoard extends SerialDevice implements VendingDispenser.SpiralDispense {

	/**
	 * Receive timeout in milliseconds, applied after the board's first recognised reply that does
	 * not end a dispense. Reads before that time out after 2000 ms.
	 */
	protected static final int DISPENSE_TIMEOUT = 30000;	
	
	protected XmlVendingConfig config;

	public static final int MAX_SHELVES = 8;
	public static final int MAX_CELLS = 12;
	
	/**
	 * Matches reply lines such as CMD2_OK. Group 1 is the reply word, and group 2 is whatever
	 * follows the optional semicolon, possibly empty.
	 */
	protected Pattern CMD_PATTERN = Pattern.compile("CMD\\d_(\\w+);?(.*)");
	/**
	 * Splits an error payload into its numeric code (group 1) and its description (group 2).
	 */
	protected Pattern ERROR_PATTERN = Pattern.compile("(\\d+);(.*)");

	public SnekBoard(XmlVendingConfig config) {
		// A null config is allowed and passes null serial settings to the base class.
		super(config == null ? null : config.getSerialSettings());
		this.config = config;
	}

	/**
	 * Each of these returns a single candidate, so the board is expected only at 115200 baud, 8
	 * data bits, no parity and one stop bit, with hardware flow control.
	 */
	@Override
	protected int[] getCommonBaudRates() {
		return new int[] {115200};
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
		return XmlSerialSettings.FlowControl.hardware;
	}

	@Override
	public boolean hasLift() {
		return false;
	}

	@Override
	public boolean isSnekBoard() {
		return true;
	}

	@Override
	public boolean detectDevice(SerialPort port) {
		// The port is stored before any I/O, so the field stays set even when detection fails.
		this.port = port;		
		try {
			// initialization
			port.enableReceiveTimeout(2000);
			InputStream is = port.getInputStream();
			OutputStream os = port.getOutputStream();
			
			// Discards stale bytes so that the next readLine starts at the reply to this command.
			while (is.available() > 0) {
				logger.trace("SNEK -> {}", SerialDevice.getByteLiteral(is.read()));
			}

			// Only a complete reply line in the board's command format counts as detection. An
			// echo of the command is skipped; a timeout, a port error or any other line fails.
			String cmd = "CMD2;0\r\n";
			logger.trace("SNEK <- {}", cmd.trim());
			os.write(cmd.getBytes());
			
			String response = readLine(is);
			logger.trace("SNEK -> {}", response);
			if (response.equals(cmd.trim()))
				response = readLine(is);
			
			return CMD_PATTERN.matcher(response).matches();
		} catch (IOException | UnsupportedCommOperationException e) {
			logger.info("SNEK board wasn't detected", e);
			return false;
		}	
	}
	
	@Override
	public String getModelName() {
		return "SNEK BOARD";
	}

	@Override
	public synchronized void dispenseItem(int shelf, int cell) throws ItemDispenseException {
		Main.logger.info("Dispensing item on shelf {}, cell {}...", shelf, cell);
		
		// Board cell numbers run column by column and are 1-based: cell * 8 + shelf + 1. For
		// example, shelf 2, cell 3 gives 3 * 8 + 2 + 1 = 27, which is sent as CMD2;27.
		int cellNumber = cell * MAX_SHELVES + shelf + 1;
		
        try {
			port.enableReceiveTimeout(2000);
			InputStream is = port.getInputStream();
			OutputStream os = port.getOutputStream();
			
			while (is.available() > 0) {
				logger.trace("SNEK -> {}", SerialDevice.getByteLiteral(is.read()));
			}
			
			StringBuilder out = new StringBuilder("CMD2;");
			out.append(cellNumber);
			out.append("\r\n");
			
			logger.trace("SNEK <- {}", out.toString().trim());
			os.write(out.toString().getBytes("ASCII"));
			
			int busyCounter = 0;
			for(;;) {
				String response = readLine(is);
				logger.trace("SNEK -> {}", response);
				
				Matcher cmdMatcher = CMD_PATTERN.matcher(response);
				// Echoes and other lines outside the reply format are skipped. The continue also
				// skips the timeout change at the end of the loop, so these reads stay on the 2000
				// ms timeout.
				if (!cmdMatcher.matches()) {
					logger.debug("Incorrect SNEK board response. Ignored");
					continue;
				}

				if (cmdMatcher.group(1).equals("ERROR")) {
					
					if (cmdMatcher.group(2) == null) {
						throw new ItemDispenseException("Unparsable error description");
					}

					Matcher errorMatcher = ERROR_PATTERN.matcher(cmdMatcher.group(2));
					if (!errorMatcher.matches()) {
						throw new ItemDispenseException("Unparsable error description");
					}
					
					// Error code 2530 ends the dispense as a success when the configuration asks
					// to ignore optic errors. If that code arrives, config must be non-null here.
					if (errorMatcher.group(1).equals("2530") && config.isIgnoreOptic()) {	
						logger.trace("Optic error catched and ignored");
						return;
					}
					
					// Any code other than 2500 fails at once; 2500 is handled as busy.
					if (!errorMatcher.group(1).equals("2500"))
						throw new ItemDispenseException("Error code " + errorMatcher.group(1) + ": " + errorMatcher.group(2));			

					// The command is sent at most three times. The first and second busy replies
					// each wait five seconds and resend; the third busy reply throws.
					busyCounter ++;
					logger.trace("BUSY catched, {} attempts left", 3 - busyCounter);					

					// BUSY, retrying after delay
					if (busyCounter >= 3)
						throw new ItemDispenseException("Error code (busy retries exceeded) " + errorMatcher.group(1) + ": " + errorMatcher.group(2));
					try {
				      Thread.sleep(5000);
					} catch (InterruptedException e) {
						// The interrupt flag is restored before the interrupt is turned into a
						// dispense failure.
						Thread.currentThread().interrupt();
						throw new ItemDispenseException("Error code (interrupted) " + errorMatcher.group(1) + ": " + errorMatcher.group(2));					
					}
					
					// resend command
					logger.trace("SNEK <- {}", out.toString().trim());
					os.write(out.toString().getBytes("ASCII"));
				} else if (cmdMatcher.group(1).equals("OK")) { 
					// success!
					return;
				} else if (cmdMatcher.group(1).equals("TXT")) {
					// just additional info
					
				} else {
					throw new ItemDispenseException("Unknown SNEK reply command!");
				}
				
				// Reached after a busy resend or a TXT line. From here on, each read may wait up
				// to DISPENSE_TIMEOUT for the mechanism to finish.
				port.enableReceiveTimeout(DISPENSE_TIMEOUT);
			}
		} catch (IOException | UnsupportedCommOperationException e) {
			logger.warn("I/O exception while dispensing item", e);
			// A read timeout arrives here as the EOFException from readLine and leaves as an
			// ItemDispenseException.
			throw new ItemDispenseException("I/O exception while dispensing item", e);
		}
	}
	
	/**
	 * Reads single bytes up to and including LF, mapping each byte straight to a char, and returns
	 * the line trimmed, so a trailing CR and surrounding spaces are dropped. If read returns -1,
	 * as on a receive timeout, the method throws EOFException and the partial line is discarded.
	 */
	protected String readLine(InputStream is) throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		do {
			b = is.read();
			if (b == -1)
				throw new EOFException("Read timed out");
			line.append((char) b);
		} while (b != LF);
		
		return line.toString().trim();
	}	

	/**
	 * Strips leading noise from a line. In state 0, characters before the first letter are
	 * skipped, and an ESC starts an escape sequence that is skipped through its '[' and a final
	 * byte in 0x40-0x7E; the rest is then returned from the next character. For example, ESC [ 3 2
	 * m O K moves ESC to state 1, '[' to 2, '3' and '2' stay in 2, 'm' moves to 3, and 'O' returns
	 * "OK". Returns the empty string when nothing qualifies.
	 */
	protected static String cleanResponse(String line) {
		int st = 0;
		for (int i = 0; i < line.length(); i ++) {
			switch (st) {
			case 0: 
				if (Character.isAlphabetic(line.charAt(i)))
					return line.substring(i);
				else if (line.charAt(i) == ESC)
					st = 1;
				break;
				
			case 1:
				// Any byte other than '[' keeps the machine waiting in state 1.
				if (line.charAt(i) == '[')
					st = 2;
				else
					st = 1;
				break;
				
			case 2:
				if ((line.charAt(i) >= 0x40) && (line.charAt(i) <= 0x7E))
					st = 3;
				break;
			
			case 3:
				return line.substring(i);
			}
		}
		return "";
	}	
	
	/**
	 * Does nothing, in line with hasLift returning false.
	 */
	@Override
	public void repositionLift(int level) throws IOException {}	
	
	/**
	 * Wraps the serial settings panel passed in and adds the shelf grid plus the ignore-optic and
	 * old-vending flags. Both are filled from the driver's config field when the panel is built.
	 */
	public class SnekPanel extends DeviceConfigPanel {
		
		private static final long serialVersionUID = 1L;
		
		private DeviceConfigPanel serialPanel;
		/**
		 * Keyed by shelf index 0-7; each list holds MAX_CELLS fields in cell order.
		 */
		private Map<Integer, List<JTextField>> shelves = new HashMap<>();
		private Map<Integer, JComboBox<String>> shelfSizes = new HashMap<>();

		private JCheckBox checkIgnoreOptic;
		private JCheckBox checkOldVending;

		
		public SnekPanel(DeviceConfigPanel serialPanel) {
			super (new MigLayout("ins 0, fillx, gapx 5"));
			this.serialPanel = serialPanel;

			checkIgnoreOptic = new JCheckBox(Configurator.getString("captions.vending.ignore_optic"));		
			checkOldVending = new JCheckBox(Configurator.getString("captions.vending.old.vending"));		
			
			JPanel cellConfigPanel = new JPanel(new MigLayout("fillx"));
			cellConfigPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
		            Configurator.getString("captions.vending.cell_sizes")));
			
			// Rows are added from shelf 7 down and labelled 8 to 1, so the top shelf appears
			// first.
			for (int shelf = MAX_SHELVES - 1; shelf >= 0; shelf --) {
				XmlShelfConfig shelfConfig = config == null ? null : config.getShelf(shelf);
				cellConfigPanel.add(new JLabel(Integer.toString(shelf + 1)), "newline");				

				JComboBox<String> cb = new JComboBox<>(new String[] {Configurator.getString("captions.vending.cell_disabled"), "8", "12"});
				cellConfigPanel.add(cb);
				shelfSizes.put(shelf, cb);
				
				// Added before the stored width is selected below, so that selection fires the
				// listener and locks and clears the fields past the width.
				cb.addItemListener(new ShelfSizeChanger(shelf));
				
				int cellsCount = 0;
				if (shelfConfig != null) 
					cellsCount = shelfConfig.getWidth();	
				
				List<JTextField> cells = new ArrayList<>();
				shelves.put(shelf, cells);
				
				for (int i = 0; i < MAX_CELLS; i++) {
					JTextField tf = new JTextField(2);
					tf.setEditable(i < cellsCount);
					cells.add(tf);
					cellConfigPanel.add(tf);

					if (shelfConfig != null) {
						XmlShelfCellConfig cellConfig = shelfConfig.getCell(i);
						if (cellConfig != null)
							tf.setText(Integer.toString(cellConfig.getCapacity()));
					}
				}
				
				if (shelfConfig != null) {
					cb.setSelectedItem(Integer.toString(cellsCount));
				}
			}

			JPanel contentPanel = new JPanel(new MigLayout("fill"));
			contentPanel.add(cellConfigPanel, "wrap, growx");
			contentPanel.add(checkIgnoreOptic, "wrap, growx");
			contentPanel.add(checkOldVending, "wrap, growx");
			contentPanel.add(serialPanel, "growx");
			
			JTabbedPane tabPanes = new JTabbedPane();
			tabPanes.addTab("Настройка торгового автомата", contentPanel);
			
			if (config != null) {
				checkIgnoreOptic.setSelected(config.isIgnoreOptic());
				checkOldVending.setSelected(config.isOldVending());
			}
			
			add(new JScrollPane(tabPanes), "grow");
			
		}
		
		private class ShelfSizeChanger implements ItemListener {
			
			private int shelf;

			public ShelfSizeChanger(int shelf) {
				this.shelf = shelf;
			}

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only the SELECTED event is acted on. Index 0 means disabled, i.e. width 0, which
				// locks and empties all twelve fields.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					JComboBox<String> cb = shelfSizes.get(shelf);
					List<JTextField> fields = shelves.get(shelf);
					
					int w = 0;
					if (cb.getSelectedIndex() > 0) {						
						w = Integer.parseInt((String)cb.getSelectedItem());
					}
					
					for (int i = 0; i < fields.size(); i ++) {
						if (i < w) {
							fields.get(i).setEditable(true);
						} else {
							fields.get(i).setEditable(false);
							fields.get(i).setText("");
						}
					}
				}
			}
			
		}

		@Override
		public void applyDetectedSettings(Object config) {
			// Detected settings concern only the serial link, so they go to the wrapped panel.
			serialPanel.applyDetectedSettings(config);
		}		

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// The serial panel writes into a fresh settings object, which then replaces the one in
			// config. An exception from it stops the save before config changes at all.
			XmlSerialSettings xmlSerial = new XmlSerialSettings();
			serialPanel.saveChanges(xmlSerial);
			((XmlVendingConfig)config).setSerialSettings(xmlSerial);
			List<XmlShelfConfig> xmlShelves = new ArrayList<>();
			for (int i = 0; i < MAX_SHELVES; i ++) {
				JComboBox<String> cb = shelfSizes.get(i);
				
				int width = 0;
				if (cb.getSelectedIndex() > 0) {						
					width = Integer.parseInt((String)cb.getSelectedItem());
				}				
				if (width > 0) {					
					XmlShelfConfig shelfConfig = new XmlShelfConfig();
					shelfConfig.setWidth(width);
					shelfConfig.setPos(i);
					
					List<XmlShelfCellConfig> cells = new ArrayList<>();

					for (int j = 0; j < MAX_CELLS; j ++) {
						JTextField tf = shelves.get(i).get(j);
						// Only editable, non-blank fields count. A parse failure (a
						// NumberFormatException, which is an IllegalArgumentException) focuses the
						// field and aborts with a message quoting its text; by then the serial
						// settings in config have already been replaced. Zero or negative
						// capacities parse but are left out.
						if (tf.isEditable() && !tf.getText().trim().isEmpty()) {
							try {
								XmlShelfCellConfig xmlCell = new XmlShelfCellConfig();
								xmlCell.setPos(j);
								int capacity = Integer.parseInt(tf.getText().trim());
								if (capacity > 0) {
									xmlCell.setCapacity(capacity);
									cells.add(xmlCell);
								}
							} catch (IllegalArgumentException e) {
								tf.requestFocus();
								throw new ConfigurationException(Configurator.getString("msg.incorrect_cell_capacity", 
										tf.getText()));
							}
						}
					}					
					// A shelf with a width but no positive capacity is omitted.
					if (!cells.isEmpty()) {
						shelfConfig.setCells(cells);
						xmlShelves.add(shelfConfig);						
					}
				}
			}
			// If no shelf qualifies, the shelves already in config are kept, while the two flags
			// below are always written.
			if (!xmlShelves.isEmpty())
				((XmlVendingConfig)config).setShelves(xmlShelves);
			
			((XmlVendingConfig)config).setIgnoreOptic(checkIgnoreOptic.isSelected());
			((XmlVendingConfig)config).setOldVending(checkOldVending.isSelected());			
		}		
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		// The panel from super.getConfigPanel() is the one SnekPanel wraps and delegates serial
		// settings to.
		return new SnekPanel(super.getConfigPanel());
	}	
	
}
