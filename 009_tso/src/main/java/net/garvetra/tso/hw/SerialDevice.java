/*
 * Finds and opens a serial line to a device by trying candidate port and line settings until a
 * subclass recognizes the device. open() turns each configured setting into a one-value list, or
 * takes the subclass's common values when that setting is unset. It then tries every port, baud,
 * data, stop and parity combination through openPort and detectDevice, keeping the first port that
 * answers. autoDetectDevice runs the same search over the common values only and returns the
 * settings without keeping the port open. The inner panel shows each setting with an "auto" first
 * entry. Static helpers list serial ports and format bytes as hex for logs.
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
 * Subclasses supply the candidate values and the recognition test; this class owns the open port
 * between open() and close().
 */
public abstract class SerialDevice implements ConfigurableDevice, DetectableDevice {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Control-character byte codes for framing device messages; getByteLiteral prints eight of
	 * them by name.
	 */
	public final static byte SOH = 0x01;
	public final static byte STX = 0x02;
	public final static byte ETX = 0x03;
	public final static byte ACK = 0x06;
	public final static byte ENQ = 0x05;
	public final static byte NAK = 0x15;
	public final static byte DLE = 0x10;
	public final static byte EOT = 0x04;
	public final static byte ESC = 0x1b;
	public final static byte CAN = 0x18;
	public final static byte BEL = 0x07;
	public final static byte GS  = 0x1d;
	public final static byte BS  = 0x08;
	public final static byte LF  = 0x0a;
	public final static byte CR  = 0x0d;
	public final static byte FS  = 0x1c;

	/**
	 * Configured settings; any null field means that setting is searched in open().
	 */
	protected XmlSerialSettings serialSettings;
	/**
	 * Open port after a successful open(), null otherwise; only open() and close() set it, both
	 * synchronized on this object.
	 */
	protected SerialPort port;
	/**
	 * Full combination that worked in the last successful open(), including values that were
	 * searched.
	 */
	protected XmlSerialSettings detected;

	
	protected SerialDevice(XmlSerialSettings serialSettings) {
		// A null argument becomes empty settings, so open() searches every setting.
		this.serialSettings = (serialSettings == null)? new XmlSerialSettings() : serialSettings;
	}
	
	protected SerialDevice() {
		this.serialSettings = new XmlSerialSettings();
	}

	
	public synchronized void open() throws DeviceNotFoundException {
		// Reopening first releases any port held from an earlier open().
		if (port != null) {
			port.close();
			port = null;
		}
		
		// Each setting yields one candidate when configured, else the subclass's common list.
		int baudRates[];
		if (serialSettings.getBaudrate() != null) {
			baudRates = new int[] { serialSettings.getBaudrate() };
		}
		else {
			baudRates = getCommonBaudRates();
		}
		
		int dataBits[];
		if (serialSettings.getDataBits() != null) {
			dataBits = new int[] { serialSettings.getDataBits() };
		}
		else {
			dataBits = getCommonDataBits();
		}

		Parity[] parities;
		if (serialSettings.getParity() != null) {
			parities = new Parity[] { serialSettings.getParity() };
		}
		else {
			parities = getCommonParities();
		}
		
		StopBits[] stopBits;
		if (serialSettings.getStopBits() != null) {
			stopBits = new StopBits[] { serialSettings.getStopBits() };
		}
		else {
			stopBits = getCommonStopBits();
		}

		// Flow control is not iterated: one value applies to every attempt.
		FlowControl flowControl;
		if (serialSettings.getFlowControl() != null) {
			flowControl = serialSettings.getFlowControl();
		}
		else {
			flowControl = getCommonFlowControl();
		}

		String[] ports;
		if (serialSettings.getPort() != null) {
			ports = new String[] { serialSettings.getPort() };
		}
		else {
			ports = getComPorts();
		}
		
		// Ports vary slowest and parity fastest; e.g. 2 ports, 2 bauds, 1 data bit count, 1 stop
		// setting and 2 parities give 8 attempts, and the first that detects the device wins.
		for (String port : ports) 
			for (int baudrate : baudRates)
				for (int data : dataBits)
					for (StopBits stop : stopBits)
						for (Parity parity : parities) {
							// Try to open the port
							XmlSerialSettings ss = new XmlSerialSettings(port, baudrate, data, parity, stop, flowControl);

							SerialPort p = null;
							try {
								p = openPort(ss);
								
								if (detectDevice(p)) {
									logger.info(String.format("Found device %s on port %s %d %d%s%s (%s)", 
											getClass().getSimpleName(), 
											port, baudrate, data, 
											parity.getDesc(), stop.getDesc(), flowControl.getDesc()));
									
									// On success the port stays open and passes to this object; no
									// other candidate is tried.
									this.port = p;
									this.detected = ss;
									return;
								}
								else {
									logger.info("Device {} not found", this.getClass().getSimpleName());
									p.close();
								}
							}
							catch (PortInUseException e) {
								// Nothing was opened, so there is nothing to close.
								logger.info("Port {} is in use. Skipped", ss.getPort());
							}
							catch (UnsupportedCommOperationException e) {
								logger.warn("Unsuccessfull", e);
								// p is set only after openPort returns; openPort closes its own
								// port when a line setting is rejected.
								if (p != null) p.close();
							}
							catch (Exception e) {
								logger.error("Unexpected error", e);
								if (p != null) p.close();
							}
						}

		
		// Reached when every combination failed, or when a candidate list is empty, e.g. no serial
		// ports present.
		throw new DeviceNotFoundException("No device suitable for driver "+this.getClass().getSimpleName()+" found.");
	}

	
	/**
	 * Opens the named port, maps the settings enums to RXTX constants, then applies line
	 * parameters followed by flow control. If either setter rejects its value, the port is closed
	 * before the exception is rethrown. On success the returned port is configured with DTR
	 * raised, and the caller owns it.
	 */
	protected SerialPort openPort(XmlSerialSettings settings) throws PortInUseException, UnsupportedCommOperationException, NoSuchPortException {
		logger.info(String.format("Opening port %s %d %d%s%s (%s)...", 
				settings.getPort(), 
				settings.getBaudrate(), settings.getDataBits(), 
				settings.getParity().getDesc(), settings.getStopBits().getDesc(), settings.getFlowControl().getDesc()));
		
		CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(settings.getPort());
		// Waits up to 200 ms for the port to become free, registering this owner name.
		SerialPort port = (SerialPort) portIdentifier.open("net.garvetra.tso", 200);
		int parityCode;
		
		switch (settings.getParity()) {
		case even:
			parityCode = SerialPort.PARITY_EVEN;
			break;
		case none:
			parityCode = SerialPort.PARITY_NONE; 
			break;
		case odd:
			parityCode = SerialPort.PARITY_ODD;
			break;
		default:
			throw new IllegalArgumentException("Illegal parity");
		}
		
		int stopBitsCode;
		
		switch (settings.getStopBits()) {
		case one:
			stopBitsCode = SerialPort.STOPBITS_1;
			break;
		case two:
			stopBitsCode = SerialPort.STOPBITS_2;
			break;
		case oneandhalf:
			stopBitsCode = SerialPort.STOPBITS_1_5;
			break;
		default:
			throw new IllegalArgumentException("Illegal stop bits");
		}
		
		try {
			port.setSerialPortParams(settings.getBaudrate(), settings.getDataBits(), stopBitsCode, parityCode);
		}
		catch (UnsupportedCommOperationException e) {
			port.close();
			throw e;
		}

		int flowCode;
		
		switch (settings.getFlowControl()) {
		case none:
			flowCode = SerialPort.FLOWCONTROL_NONE;
			break;
		case software:
			// Software and hardware modes enable both the input and output directions.
			flowCode = SerialPort.FLOWCONTROL_XONXOFF_OUT | SerialPort.FLOWCONTROL_XONXOFF_IN;
			break;
		case hardware:
			flowCode = SerialPort.FLOWCONTROL_RTSCTS_OUT | SerialPort.FLOWCONTROL_RTSCTS_IN;
			break;
		default:
			throw new IllegalArgumentException("Illegal flow control");
		}
		try {
			port.setFlowControlMode(flowCode);
		}
		catch (UnsupportedCommOperationException e) {
			port.close();
			throw e;
		}

		port.setDTR(true);
		
		return port;
	}
	
	
	/**
	 * Keeps only serial-type identifiers from every port the library knows, in the library's
	 * order; yields an empty array when there are none.
	 */
	public static String[] getComPorts() {
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
		ArrayList<String> portList = new ArrayList<String>();
		while (ports.hasMoreElements()) {
			CommPortIdentifier port = ports.nextElement();
			if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				portList.add(port.getName());
			}
		}
		return portList.toArray(new String[] {});
	}
	

	/**
	 * Candidate lists from subclasses: their order sets the search order and the combo entries,
	 * and saveChanges indexes back into them, so each call must return the same order.
	 */
	protected abstract int[] getCommonBaudRates();
	protected abstract int[] getCommonDataBits();
	protected abstract Parity[] getCommonParities();
	protected abstract StopBits[] getCommonStopBits();
	protected abstract FlowControl getCommonFlowControl();
	/**
	 * Receives an opened, configured port and returns true when the expected device answers on it.
	 */
	abstract public boolean detectDevice(SerialPort port);
	
	
	/**
	 * Safe to call repeatedly; only a held port is closed and cleared.
	 */
	public synchronized void close() {
		if (port != null) {
			logger.info("Port {} closed", port.getName());
			port.close();
			port = null;
		}
	}
	

	/**
	 * Callers mask to 0..255. Example: 0x3C gives high nibble 3 ('3') and low nibble 12 ('A'+2 =
	 * 'C'), appending "3C ".
	 */
	private static void addHexByte(StringBuilder sb, int value) {
		sb.append((char) ((value>>4 > 9) ? 'A' + (value>>4) - 10 : '0' + (value>>4)));
		sb.append((char) (((value&0x0f) > 9) ? 'A' + (value&0x0f) - 10 : '0' + (value&0x0f)));
		sb.append(' ');
	}
	

	/**
	 * Each byte array, Integer or Byte becomes space-separated hex, and other objects are skipped.
	 * An Integer keeps only its low 8 bits, e.g. 0x1FF gives "FF ". The result ends with a space
	 * when anything was appended.
	 */
	public static String createDumpString(Object... data) {
		StringBuilder res = new StringBuilder();
		for (Object e : data) {
			if (e instanceof byte[]) {
				for (byte b : (byte[]) e) addHexByte(res, b & 0xff);
			}
			else if (e instanceof Integer) {
				addHexByte(res, ((Integer) e) & 0xff);
			}
			else if (e instanceof Byte) {
				addHexByte(res, ((Byte) e) & 0xff);
			}
		}
		return res.toString();
	}
	

	public static String getByteLiteral(int b) {
		switch (b) {
		case SOH: return "SOH";
		case STX: return "STX";
		case ETX: return "ETX";
		case EOT: return "EOT";
		case ENQ: return "ENQ";
		case ACK: return "ACK";
		case NAK: return "NAK";
		case DLE: return "DLE";
		}
		
		// Any other value prints as at least two uppercase hex digits, e.g. 0x41 gives "41".
		return String.format("%02X", b);
	}


	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new SerialSettingsPanel();
	}
	

	/**
	 * Ignores the configured settings and closes every port in finally, even on success. It
	 * returns the winning XmlSerialSettings, which applyDetectedSettings accepts.
	 */
	@Override
	public Object autoDetectDevice() throws DeviceNotFoundException {
		for (String port : getComPorts()) 
			for (int baudrate : getCommonBaudRates())
				for (int data : getCommonDataBits())
					for (StopBits stop : getCommonStopBits())
						for (Parity parity : getCommonParities()) {
							// Try to open the port
							XmlSerialSettings ss = new XmlSerialSettings(port, baudrate, data, parity, stop, getCommonFlowControl());

							SerialPort p = null;
							try {
								p = openPort(ss);
								
								if (detectDevice(p)) {
									return ss;
								}
							}
							catch (Exception e) {
								logger.debug("Device not found on {}", e);
							}
							finally {
								if (p != null) p.close();
							}
						}
		
		throw new DeviceNotFoundException();
	}

	
	/**
	 * Each combo has "auto" at index 0, followed by the subclass's common values in order; flow
	 * control has no combo.
	 */
	public class SerialSettingsPanel extends DeviceConfigPanel {

		private JComboBox<String> comboPort;
		private JComboBox<String> comboBauds;
		private JComboBox<String> comboDatabits;
		private JComboBox<String> comboParity;
		private JComboBox<String> comboStopBits;
		
		public SerialSettingsPanel() {
			super(new MigLayout("ins 5, gapy 5, gapx 20, fillx", "[fill][fill]", null));
			
			setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.port")));
			
			//*** COM-Port
			add(new JLabel(Configurator.getString("captions.port.name")), "wrap");
			comboPort = new JComboBox<String>();
			comboPort.addItem(Configurator.getString("captions.auto"));
			for (String s : SerialDevice.getComPorts())
				comboPort.addItem(s);
			add(comboPort, "wrap 15");
			
			//*** Baudrate & Databits
			add(new JLabel(Configurator.getString("captions.port.bauds")), "");
			add(new JLabel(Configurator.getString("captions.port.databits")), "wrap");
			comboBauds = new JComboBox<String>();
			comboBauds.addItem(Configurator.getString("captions.auto"));
			for (int n : SerialDevice.this.getCommonBaudRates())
				comboBauds.addItem(Integer.toString(n));
			add(comboBauds, "");

			comboDatabits = new JComboBox<String>();
			comboDatabits.addItem(Configurator.getString("captions.auto"));
			for (int n : SerialDevice.this.getCommonDataBits())
				comboDatabits.addItem(Integer.toString(n));
			add(comboDatabits, "wrap 10");
			
			//*** Parity & Stopbits
			add(new JLabel(Configurator.getString("captions.port.parity")), "");
			add(new JLabel(Configurator.getString("captions.port.stopbits")), "wrap");
			comboParity = new JComboBox<String>();
			comboParity.addItem(Configurator.getString("captions.auto"));
			for (Parity p : SerialDevice.this.getCommonParities())
				comboParity.addItem(p.name().toUpperCase());
			add(comboParity, "");

			comboStopBits = new JComboBox<String>();
			comboStopBits.addItem(Configurator.getString("captions.auto"));
			for (StopBits st : SerialDevice.this.getCommonStopBits())
				comboStopBits.addItem(st.getDesc());
			add(comboStopBits, "wrap 15");

			// The initial selection reflects the device's configured settings.
			applyDetectedSettings(SerialDevice.this.serialSettings);
		}
		
		
		@Override
		public void applyDetectedSettings(Object config) {
			XmlSerialSettings ss = (XmlSerialSettings) config;
			
			// Each combo is reset to auto first; a value missing from the list leaves auto
			// selected.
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
			if (ss.getStopBits() != null) {
				// Starts at 1 to skip auto and matches by stop-bit description.
				for (int i = 1; i < comboStopBits.getItemCount(); i++) {
					if (comboStopBits.getItemAt(i).equals(ss.getStopBits().getDesc())) {
						comboStopBits.setSelectedIndex(i);
						break;
					}
				}
			}
		}
		

		@Override
		public void saveChanges(Object config) {
			XmlSerialSettings xmlSerial = (XmlSerialSettings) config;
			
			// Index 0 (auto) leaves the field in config as it already was.
			if (comboPort.getSelectedIndex() > 0) 
				xmlSerial.setPort((String) comboPort.getSelectedItem());
				
			if (comboBauds.getSelectedIndex() > 0)
				xmlSerial.setBaudrate(Integer.parseInt((String) comboBauds.getSelectedItem()));
			
			if (comboDatabits.getSelectedIndex() > 0)
				xmlSerial.setDataBits(Integer.parseInt((String) comboDatabits.getSelectedItem()));
			
			if (comboParity.getSelectedIndex() > 0)
				xmlSerial.setParity(SerialDevice.this.getCommonParities()[comboParity.getSelectedIndex() - 1]);
		
			if (comboStopBits.getSelectedIndex() > 0)
				xmlSerial.setStopBits(SerialDevice.this.getCommonStopBits()[comboStopBits.getSelectedIndex() - 1]);
		}
	}
}
