/*
 * Base for drivers that talk to a device over a serial port through gnu.io. open() tries
 * combinations of the configured settings, filling each unset one from the subclass's common
 * values, and keeps the first port on which detectDevice answers true; close() releases it.
 * autoDetectDevice runs the same search over all ports and common values but returns the matching
 * settings and closes the port. SerialSettingsPanel edits those settings in combo boxes and writes
 * choices back into an XmlSerialSettings.
 */
package net.garvetra.tso.hw;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.FlowControl;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.Parity;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.StopBits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic class for all devices working through serial port
 */
public abstract class SerialDevice implements ConfigurableDevice, DetectableDevice {

	/**
	 * Created per instance from getClass(), so log lines carry the concrete driver's class name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	
	/**
	 * ASCII control characters for use by subclasses; getByteLiteral prints eight of them by name.
	 */
	public static final byte SOH = 0x01;
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ACK = 0x06;
	public static final byte ENQ = 0x05;
	public static final byte NAK = 0x15;
	public static final byte DLE = 0x10;
	public static final byte EOT = 0x04;
	public static final byte ESC = 0x1B;
	public static final byte CAN = 0x18;
	public static final byte BEL = 0x07;
	public static final byte GS = 0x1D;
	public static final byte BS = 0x08;
	public static final byte LF = 0x0A;
	public static final byte CR = 0x0D;
	public static final byte FS = 0x1C;
	
	
	/**
	 * Never null after construction; a null field inside means that value is searched for in
	 * open().
	 */
	protected XmlSerialSettings serialSettings;
	
	/**
	 * Open port kept by open(), null while closed; open() and close() both synchronize on this
	 * object.
	 */
	protected SerialPort port;
	
	
	/**
	 * A null argument is replaced by a new default XmlSerialSettings.
	 */
	protected SerialDevice(XmlSerialSettings serialSettings) {
		this.serialSettings = serialSettings == null ? new XmlSerialSettings() : serialSettings;
	}
	
	protected SerialDevice() {
		this.serialSettings = new XmlSerialSettings();
	}
	
	
	/**
	 * Opens and configures port
	 */
	public synchronized void open() throws DeviceNotFoundException {
		// Закрываем порт
		if (port != null) {
			// A port left from an earlier open() is released first, so repeated calls don't hold
			// two ports.
			port.close();
			port = null;
		}
		
		// Если заданы настройки порта в конфигурации, то больше ничего не ищем
		int[] baudRates;
		// Each setting given in the configuration becomes a one-element candidate list; a null one
		// falls back to the subclass's common values.
		if (serialSettings.getBaudrate() != null)
			baudRates = new int[] {serialSettings.getBaudrate()}; else
			baudRates = getCommonBaudRates();
		
		int[] dataBits;
		if (serialSettings.getDataBits() != null)
			dataBits = new int[] {serialSettings.getDataBits()}; else
			dataBits = getCommonDataBits();
		
		Parity[] parities;
		if (serialSettings.getParity() != null)
			parities = new Parity[] {serialSettings.getParity()}; else
			parities = getCommonParities();
		
		StopBits[] stopBits;
		if (serialSettings.getStopBits() != null)
			stopBits = new StopBits[] {serialSettings.getStopBits()}; else
			stopBits = getCommonStopBits();
		
		// Flow control is never iterated: the configured or common value is used for every
		// attempt.
		FlowControl flowControl;
		if (serialSettings.getFlowControl() != null)
			flowControl = serialSettings.getFlowControl(); else
			flowControl = getCommonFlowControl();
		
		String[] ports;
		if (serialSettings.getPort() != null)
			ports = new String[] {serialSettings.getPort()}; else
			ports = getComPorts();
		
		// Try to find device on serial port
		for (String port: ports) {
			// Search order is port, baud rate, data bits, stop bits, then parity innermost.
			// Example: a fixed port, three baud rates, one data-bit value, one stop-bit value and
			// two parities give 3*1*1*2 = 6 attempts.
			for (int baudrate: baudRates) {
				for (int data: dataBits) {
					for (StopBits stop: stopBits) {
						for (Parity parity: parities) {							
							XmlSerialSettings ss = new XmlSerialSettings(port, baudrate, data, parity, stop, flowControl);
							SerialPort p = null;
							
							try {
								p = openPort(ss);
								// On success the port stays open and becomes this.port; otherwise
								// it is closed before the next combination.
								if (detectDevice(p)) {
									logger.info(String.format("Found device %s on port %s %d %d%s%s (%s)", 
											getClass().getSimpleName(), port, baudrate, data, parity.getDesc(), stop.getDesc(), flowControl.getDesc()));
									this.port = p;
									return;
								} else {
									logger.info("Device {} not found", getClass().getSimpleName());
									p.close();
								}
							} catch (PortInUseException e) {
								logger.info("Port {} is in use. Skipped", ss.getPort());
							} catch (UnsupportedCommOperationException e) {
								logger.warn("Unsuccessfull", e);
								// p is null if openPort itself failed; openPort already closes the
								// port when setSerialPortParams is refused.
								if (p != null) p.close();
							} catch (Exception e) {
								logger.error("Unexpected error", e);
								if (p != null) p.close();
							} 
						}
					}
				}
			}
		}
		
		// Reached when no combination worked, including when there are no serial ports at all.
		throw new DeviceNotFoundException("No device suitable for driver " + getClass().getSimpleName() + " found.");
	}
	
	
	/**
	 * Opens port according to given settings.
	 */
	private SerialPort openPort(XmlSerialSettings settings) throws PortInUseException, UnsupportedCommOperationException, NoSuchPortException {
		// Parity, stop bits and flow control must be non-null, as their descriptions are read here
		// and they are switched on below.
		logger.info(String.format("Opening port %s %d %d%s%s (%s)...", 
				settings.getPort(), settings.getBaudrate(), settings.getDataBits(), settings.getParity().getDesc(), settings.getStopBits().getDesc(), settings.getFlowControl().getDesc()));

		// Opens the named port with the application name as owner, waiting up to 200 ms if another
		// owner holds it; an unknown name throws NoSuchPortException.
		SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(settings.getPort()).open("net.garvetra.tso", 200);
		
		// Копируем настройки
		int p;
		switch (settings.getParity()) {
		case even:
			p = SerialPort.PARITY_EVEN;
			break;
		case none:
			p = SerialPort.PARITY_NONE;
			break;
		case odd:
			p = SerialPort.PARITY_ODD;
			break;
		default:
			throw new IllegalArgumentException("Illegal parity");
		}
		
		int s;
		switch (settings.getStopBits()) {
		case one:
			s = SerialPort.STOPBITS_1;
			break;
		case two:
			s = SerialPort.STOPBITS_2;
			break;
		case oneandhalf:
			s = SerialPort.STOPBITS_1_5;
			break;
		default:
			throw new IllegalArgumentException("Illegal stop bits");
		}
		
		try {
			port.setSerialPortParams(settings.getBaudrate(), settings.getDataBits(), s, p);
		} catch (UnsupportedCommOperationException e) {
			// Closes before rethrowing so a refused combination doesn't leave the port held while
			// open() moves on.
			port.close();
			throw e;
		}
		
		int f;
		switch (settings.getFlowControl()) {
		case none:
			f = SerialPort.FLOWCONTROL_NONE;
			break;
		case software:
			// Software flow control turns on XON/XOFF in both directions; hardware turns on
			// RTS/CTS in both.
			f = SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT;
			break;
		case hardware:
			f = SerialPort.FLOWCONTROL_RTSCTS_OUT | SerialPort.FLOWCONTROL_RTSCTS_IN;
			break;
		default:
			throw new IllegalArgumentException("Illegal flow control");
		}
		port.setFlowControlMode(f);
		
		port.setDTR(true);
		
		return port;
	}
	
	
	/**
	 * Возвращает массив имен всех доступных COM-портов
	 * @return Возвращает массив имен всех доступных COM-портов
	 */
	public static String[] getComPorts() {
		Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
		
		ArrayList<String> portList = new ArrayList<String>();
		
		while (ports.hasMoreElements()) {
			CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
			// Only serial ports are kept; other port types are skipped, and an empty array results
			// when none exist.
			if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				portList.add(port.getName());
			}
		}
		
		return portList.toArray(new String[0]);
	}
	
	
	/**
	 * Reads and returns most common baud rates supported by device.
	 */
	protected abstract int[] getCommonBaudRates();
	
	
	/**
	 * Reads and returns most common data bits value supported by this device.
	 */
	protected abstract int[] getCommonDataBits();
	
	
	/**
	 * Reads and returns most common parameters used for this device.
	 */
	protected abstract Parity[] getCommonParities();
	
	
	/**
	 * Reads and returns most common parameters used for this device.
	 */
	protected abstract StopBits[] getCommonStopBits();
	
	
	/**
	 * Reads and returns most common parameters used for this device.
	 */
	protected abstract FlowControl getCommonFlowControl();
	
	
	/**
	 * Tries to detect device.
	 * @param port Opened listening port
	 * @return TRUE if device is detected, FALSE otherwise
	 */
	public abstract boolean detectDevice(SerialPort port);
	
	
	/**
	 * Closes connection
	 */
	public synchronized void close() {
		if (port != null) {
			logger.info("Port {} closed", port.getName());
			port.close();
			port = null;
		}
	}
	
	
	/**
	 * Appends n as two upper-case hex digits and a space; n must be in 0..255. Example: 0xAB gives
	 * high nibble 10 -> A, low nibble 11 -> B, appending AB and a space.
	 */
	private static void addHexByte(StringBuilder s, int n) {
		s.append((char) ((n >> 4) > 9 ? 'A' + (n >> 4) - 10 : '0' + (n >> 4)));
		s.append((char) ((n & 0x0F) > 9 ? 'A' + (n & 0x0F) - 10 : '0' + (n & 0x0F)));
		s.append(' ');
	}
	
	
	/**
	 * Creates string to dump into logfile from given set of byte arrays or byte-sized integers.
	 */
	public static String createDumpString(Object... data) {
		StringBuilder res = new StringBuilder();
		// Byte arrays expand byte by byte; Integer and Byte values are cut to their low 8 bits;
		// nulls and other types are skipped. Example: a byte array {0x02, 0x41} and 3 give 02 41
		// 03 with a trailing space.
		for (Object e: data) {
			if (e instanceof byte[]) {
				for (byte b: (byte[]) e)
					addHexByte(res, b & 0xFF);
			} else if (e instanceof Integer) {
				addHexByte(res, (Integer) e & 0xFF);
			} else if (e instanceof Byte) {
				addHexByte(res, (Byte) e & 0xFF);
			}
		}
		
		return res.toString();
	}
	
	
	/**
	 * Names eight control codes and prints anything else in hex; values are not masked, so -1
	 * prints as FFFFFFFF.
	 */
	public static String getByteLiteral(int b) {
		switch (b) {
		case SOH:
			return "SOH";
		case STX:
			return "STX";
		case ETX:
			return "ETX";
		case ACK:
			return "ACK";
		case ENQ:
			return "ENQ";
		case NAK:
			return "NAK";
		case DLE:
			return "DLE";
		case EOT:
			return "EOT";
		default:
			return String.format("%02X", b);
		}
	}
	
	
	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new SerialSettingsPanel();
	}
	
	
	/**
	 * Inner class reading the outer device's serialSettings and common value lists, so each
	 * driver's panel offers only its own candidates. In every combo index 0 is the auto caption;
	 * in the baud, data-bit, parity and stop-bit combos index i holds the (i-1)th common value.
	 * Flow control is not offered.
	 */
	@SuppressWarnings("serial")
	public class SerialSettingsPanel extends DeviceConfigPanel {

		private JComboBox<String> comboPort;
		private JComboBox<String> comboBauds;
		private JComboBox<String> comboDatabits;
		private JComboBox<String> comboParity;
		private JComboBox<String> comboStopBits;
		
		
		public SerialSettingsPanel() {
			super(new MigLayout("ins 5, gapy 5, gapx 20, fillx", "[fill][fill]", null));
			
			setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
					Configurator.getString("captions.port")));
			
			// Port combo box
			add(new JLabel(Configurator.getString("captions.port.name")), "wrap");
			comboPort = new JComboBox<String>();
			comboPort.addItem(Configurator.getString("captions.auto"));
			for (String s: getComPorts())
				comboPort.addItem(s);
			add(comboPort, "wrap 15");
			
			// Baud rate and databits
			add(new JLabel(Configurator.getString("captions.port.bauds")), "");
			add(new JLabel(Configurator.getString("captions.port.databits")), "wrap");
			comboBauds = new JComboBox<String>();
			comboBauds.addItem(Configurator.getString("captions.auto"));
			for (int n: getCommonBaudRates())
				comboBauds.addItem(Integer.toString(n));
			add(comboBauds, "");
			
			comboDatabits = new JComboBox<String>();
			comboDatabits.addItem(Configurator.getString("captions.auto"));
			for (int n: getCommonDataBits())
				comboDatabits.addItem(Integer.toString(n));
			add(comboDatabits, "wrap 10");
			
			// Parity and stop bits
			add(new JLabel(Configurator.getString("captions.port.parity")), "");
			add(new JLabel(Configurator.getString("captions.port.stopbits")), "wrap");
			comboParity = new JComboBox<String>();
			comboParity.addItem(Configurator.getString("captions.auto"));
			for (Parity p: getCommonParities())
				comboParity.addItem(p.name().toUpperCase());
			add(comboParity, "");
			comboStopBits = new JComboBox<String>();
			comboStopBits.addItem(Configurator.getString("captions.auto"));
			for (StopBits s: getCommonStopBits())
				comboStopBits.addItem(s.getDesc());
			add(comboStopBits, "wrap 15");
			
			applyDetectedSettings(serialSettings);
		}
		
		
		@Override
		public void applyDetectedSettings(Object config) {
			XmlSerialSettings ss = (XmlSerialSettings) config;
			
			// Each combo is reset to auto first, so a null value shows as auto; setSelectedItem on
			// these non-editable combos ignores a value not in the list, leaving auto selected.
			comboPort.setSelectedIndex(0);
			if (ss.getPort() != null)
				comboPort.setSelectedItem(ss.getPort());
			
			comboBauds.setSelectedIndex(0);
			if (ss.getBaudrate() != null)
				comboBauds.setSelectedItem(Integer.toString(ss.getBaudrate()));
			
			comboDatabits.setSelectedIndex(0);
			if (ss.getDataBits() != null)
				comboDatabits.setSelectedItem(Integer.toString(ss.getDataBits()));
			
			comboParity.setSelectedIndex(0);
			if (ss.getParity() != null)
				comboParity.setSelectedItem(ss.getParity().name().toUpperCase());
			
			comboStopBits.setSelectedIndex(0);
			// Stop bits are matched by description because the combo holds getDesc() strings, not
			// enum names.
			if (ss.getStopBits() != null) {
				// Ищем пункт по описанию стоп-битов
				for (int i = 1; i < comboStopBits.getItemCount(); i++)
					if (comboStopBits.getItemAt(i).equals(ss.getStopBits().getDesc())) {
						comboStopBits.setSelectedIndex(i);
						break;
					}
			}
		}

		
		@Override
		public void saveChanges(Object config) {
			XmlSerialSettings xmlSerial = (XmlSerialSettings) config;
			
			// Only non-auto choices are written; choosing auto leaves the value already in config
			// unchanged rather than clearing it.
			if (comboPort.getSelectedIndex() > 0)
				xmlSerial.setPort((String) comboPort.getSelectedItem());
			
			if (comboBauds.getSelectedIndex() > 0)
				xmlSerial.setBaudrate(Integer.parseInt((String) comboBauds.getSelectedItem()));
			
			if (comboDatabits.getSelectedIndex() > 0)
				xmlSerial.setDataBits(Integer.parseInt((String) comboDatabits.getSelectedItem()));
			
			// Пункты списков заполнены из getCommonParities() и getCommonStopBits()
			if (comboParity.getSelectedIndex() > 0)
				xmlSerial.setParity(getCommonParities()[comboParity.getSelectedIndex()-1]);
			
			// Indices map back through the same arrays minus one for the auto entry: parity index
			// 2 yields getCommonParities()[1]. This holds only while these methods return the same
			// order as when the panel was built.
			if (comboStopBits.getSelectedIndex() > 0)
				xmlSerial.setStopBits(getCommonStopBits()[comboStopBits.getSelectedIndex()-1]);
		}
	}
	
	
	@Override
	public Object autoDetectDevice() throws DeviceNotFoundException {
		// Ignores the configured settings and scans every serial port with every common value;
		// flow control is the single common one.
		String[] ports = getComPorts();
		
		for (String port: ports) {
			for (int baudrate: getCommonBaudRates()) {
				for (int data: getCommonDataBits()) {
					for (StopBits stop: getCommonStopBits()) {
						for (Parity parity: getCommonParities()) {							
							XmlSerialSettings ss = new XmlSerialSettings(port, baudrate, data, parity, stop, getCommonFlowControl());
							SerialPort p = null;
							
							try {
								p = openPort(ss);
								if (detectDevice(p)) {
									// Returns the settings, not an open port: the finally block
									// closes p even here, so an open() is needed to use the
									// device.
									return ss;
								}
							} catch (Exception e) {
								// Any failure, from opening to detection, only moves on to the
								// next combination.
								logger.debug("Device not found on {}", e);
							} finally {
								if (p != null) p.close();
							}
						}
					}
				}
			}
		}
		
		// Thrown after all combinations fail, or at once when no serial ports exist.
		throw new DeviceNotFoundException();
	}
}
