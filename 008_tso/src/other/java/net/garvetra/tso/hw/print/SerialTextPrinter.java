/*
 * Base for printers driven by byte commands over a serial port. A SerialPrinterStream subclass
 * collects each text and style call as a byte array in call order, and printDocument replays that
 * list to the port once getStatus reports ok. Subclasses supply reset, which open runs right after
 * the port opens, and the status check. Writes go out in 255-byte chunks with pauses unless
 * requiresSafeWrite is overridden to return false. A config panel adds a paper width choice in
 * front of the serial settings.
 */
package net.garvetra.tso.hw.print;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPaper;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.SerialDevice;

/**
 * Generic serial text printer driver
 *
 */
public abstract class SerialTextPrinter extends SerialDevice implements PrintDriver {
	/**
	 * Public and static, so it is shared by every subclass and caller.
	 */
	public static Charset ASCII = Charset.forName("ASCII");
	
	protected XmlPrinter printerSettings;
	/**
	 * Stays 0 unless the settings carry a width above 0.
	 */
	protected int paperWidth;
	
	protected SerialTextPrinter(XmlPrinter printerSettings) {
		super(printerSettings == null ? null : printerSettings.getSerialSettings());
		this.printerSettings = printerSettings;
		if(printerSettings != null && printerSettings.getPaper() != null && printerSettings.getPaper().getWidth() > 0)
			paperWidth = printerSettings.getPaper().getWidth();
	}
	
	@Override
	public void open() throws DeviceNotFoundException {
		super.open();

		try {
			// A failed reset is only logged; open still succeeds and the port stays open.
			reset();
		} catch (IOException e) {
			logger.warn("Error reseting printer", e);
		}
	}

	protected abstract void reset() throws IOException;
	
	@Override
	public abstract PrinterStatus getStatus();
	
	/**
	 * Sleeps after each chunk for about as long as the UART needs to send it, assuming 10 bits per
	 * byte. Example at 9600 baud with 300 bytes: 255 bytes then 265 ms, 45 bytes then 46 ms; the
	 * sleep is never below 2 ms. An interrupt stops the remaining chunks silently and keeps the
	 * interrupt flag.
	 */
	protected void safeWrite(byte data[]) throws IOException {
		try {
			OutputStream out = port.getOutputStream();
			int baudRate = port.getBaudRate();
			// cyclic write to prevent UART overrun
			for(int i = 0; i < data.length; i += 255) {
				int chunk = Math.min(data.length - i, 255);
				out.write(data, i, chunk);
				int delay = 1000 * chunk * 10 / baudRate;
				Thread.sleep(Math.max(2, delay));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} 
	}

	@Override
	public synchronized void printDocument(PrinterStream stream) throws PrintException {
		// A null port means the device was never opened or has been closed.
		if(port == null) throw new PrintException("Printer port is closed");

		// Any status other than ok refuses the whole document before a single byte is sent.
		PrinterStatus status = getStatus();
		if(status != PrinterStatus.ok) 
			throw new PrintException("Printer is not ready: " + status);
		
		try {
			// The stream must be a SerialPrinterStream; any other PrinterStream fails here with
			// ClassCastException.
			List<byte[]> commands = ((SerialPrinterStream)stream).commands;
			for(byte command[] : commands) {
				if(requiresSafeWrite()) {
					safeWrite(command);
				} else
					port.getOutputStream().write(command);				
			}
		} catch (IOException e) {
			throw new PrintException("Error sending data to the printer", e);
		}
		logger.info("Document printed");
	}
	
	/**
	 * Subclasses return false to write each command in one call with no pacing.
	 */
	protected boolean requiresSafeWrite() {
		return true;
	}
	
	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new SerialPrinterConfigPanel(super.getConfigPanel());
	}
	
	/**
	 * Style toggles and endLine only add empty arrays here, so they send nothing unless a subclass
	 * overrides them with device bytes.
	 */
	protected static abstract class SerialPrinterStream implements PrinterStream {
		protected List<byte[]> commands = new ArrayList<byte[]>();
		protected Charset charset;

		protected SerialPrinterStream(Charset charset) {
			this.charset = charset;
		}
		
		@Override
		public void turnBold(boolean on) {
			commands.add(new byte[]{});
		}
		@Override
		public void turnItalic(boolean on) {
			commands.add(new byte[]{});
		}
		@Override
		public void turnUnderline(boolean on) {
			commands.add(new byte[]{});
		}
		
		@Override
		public void print(String text) {
			// Characters the charset cannot encode are replaced with its default replacement bytes
			// by String.getBytes.
			commands.add(text.getBytes(charset));
		}
		
		@Override
		public void endLine() {
			commands.add(new byte[]{});
		}
	}
	
	/**
	 * Non-static so it can read the enclosing printer's settings to preselect the paper width.
	 */
	public class SerialPrinterConfigPanel extends DeviceConfigPanel {
		private DeviceConfigPanel serialPanel;
		private JComboBox<String> comboPaperWidth;

		public SerialPrinterConfigPanel(DeviceConfigPanel serialPanel) {
			super(new MigLayout("ins 0, fillx"));
			
			this.serialPanel = serialPanel;
			
			add(new JLabel(Configurator.getString("captions.set_paper_width") + ":"));
			comboPaperWidth = new JComboBox<String>(new String[]{
					"45", "57", "64", "80"
			});
			// Defaults to the last entry, 80, when nothing is configured.
			comboPaperWidth.setSelectedIndex(comboPaperWidth.getItemCount() - 1);
			add(comboPaperWidth, "pushx, alignx left, wrap 10");
			
			add(serialPanel, "spanx 3, wrap, growx");

			// A configured width not among the four entries leaves the default selected, since a
			// non-editable combo ignores unknown items.
			if(printerSettings != null && printerSettings.getPaper() != null && printerSettings.getPaper().getWidth() > 0)
				comboPaperWidth.setSelectedItem(Integer.toString(printerSettings.getPaper().getWidth()));
		}
		
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			XmlSerialSettings serial = new XmlSerialSettings();
			serialPanel.saveChanges(serial);

			XmlPrinter xmlPrinter = (XmlPrinter)config;
			xmlPrinter.setSerialSettings(serial);
			// A new paper element replaces any previous one; with no selection the existing paper
			// setting is left untouched.
			if(comboPaperWidth.getSelectedIndex() != -1) {
				XmlPaper xmlPaper = new XmlPaper();
				xmlPaper.setWidth(Integer.parseInt((String)comboPaperWidth.getSelectedItem()));
				xmlPrinter.setPaper(xmlPaper);
			}
		}
		
		@Override
		public void applyDetectedSettings(Object config) {
			serialPanel.applyDetectedSettings(config);			
		}
	}


}
