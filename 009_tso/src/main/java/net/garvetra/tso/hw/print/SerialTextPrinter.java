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
 * Реализация последовательных текстовых принтеров. Определяет общий для всех текстовых принтеров класс представления
 * последовательности команд на печать.
 */
public abstract class SerialTextPrinter extends SerialDevice implements PrintDriver {

	/** Стандартная кодировка US ASCII */
	public static Charset ASCII = Charset.forName("ASCII");

	/** Настройки подключения */
	protected XmlPrinter printerSettings;

	/** Ширина бумаги из настроек */
	protected int paperWidth;

	/**
	 * Создание нового принтера.
	 * 
	 * @param printerSettings
	 *            - настройки принтера
	 */
	protected SerialTextPrinter(XmlPrinter printerSettings) {
		super(printerSettings == null ? null : printerSettings.getSerialSettings());

		this.printerSettings = printerSettings;
		if (printerSettings != null && printerSettings.getPaper() != null && printerSettings.getPaper().getWidth() > 0) {
			paperWidth = printerSettings.getPaper().getWidth();
		}
	}

	@Override
	public void open() throws DeviceNotFoundException {
		super.open();

		try {
			reset();
		} catch (IOException e) {
			logger.warn("Error reseting printer", e);
		}
	}

	/**
	 * Сброс принтера
	 * 
	 * @throws IOException
	 */
	protected abstract void reset() throws IOException;

	/**
	 * Получить состояние принтера.
	 */
	@Override
	public abstract PrinterStatus getStatus();

	/**
	 * Безопасно отправить данные блоками по 255 байт с паузами по скорости порта для исключения переполнения буфера принтера.
	 * 
	 * @param data
	 *            - байты, которые требуется отправить.
	 */
	protected void safeWrite(byte[] data) throws IOException {
		try {
			OutputStream out = port.getOutputStream();
			int br = port.getBaudRate();

			for (int i = 0; i < data.length; i += 255) {
				int n = Math.min(data.length - i, 255);
				out.write(data, i, n);

				int delay = 1000 * n * 10 / br; // 10 бит на байт - в миллисекундах
				Thread.sleep(Math.max(2, delay)); // не меньше 2 милисекунд ждём
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public synchronized void printDocument(PrinterStream stream) throws PrintException {
		if (port == null) {
			throw new PrintException("Printer port is closed");
		}

		PrinterStatus st = getStatus();
		if (st != PrinterStatus.ok) {
			throw new PrintException("Printer is not ready: " + st);
		}

		// выполняем команды последовательно
		try {
			List<byte[]> commands = ((SerialPrinterStream) stream).commands;

			for (byte[] a : commands) {
				if (requiresSafeWrite()) {
					safeWrite(a);
				} else {
					port.getOutputStream().write(a);
				}
			}
		} catch (IOException e) {
			throw new PrintException("Error sending data to the printer", e);
		}

		logger.info("Document printed");
	}

	/**
	 * Требуется ли отправлять данные в безопасном режиме (меньшими блоками в зависимости от скорости соединения).
	 */
	protected boolean requiresSafeWrite() {
		return true;
	}

	/**
	 * Типовой класс последовательности команд.
	 */
	protected static abstract class SerialPrinterStream implements PrinterStream {
		protected List<byte[]> commands = new ArrayList<>();
		protected Charset charset;

		protected SerialPrinterStream(Charset charset) {
			this.charset = charset;
		}

		@Override
		public void turnBold(boolean on) {
			commands.add(new byte[] {});
		}

		@Override
		public void turnItalic(boolean on) {
			commands.add(new byte[] {});
		}

		@Override
		public void turnUnderline(boolean on) {
			commands.add(new byte[] {});
		}

		@Override
		public void print(String text) {
			commands.add(text.getBytes(charset));
		}

		@Override
		public void endLine() {
			commands.add(new byte[] {});
		}
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new SerialPrinterConfigPanel(super.getConfigPanel());
	}

	public class SerialPrinterConfigPanel extends DeviceConfigPanel {
		private static final long serialVersionUID = 1L;

		private DeviceConfigPanel serialPanel;
		private JComboBox<String> comboPaperWidth;

		public SerialPrinterConfigPanel(DeviceConfigPanel serialPanel) {
			// растягиваемый вместе с окном
			super(new MigLayout("ins 0, fillx"));
			this.serialPanel = serialPanel;

			// выбор ширины бумаги - текст и комбобоксик
			add(new JLabel(Configurator.getString("captions.set_paper_width") + ":"));
			comboPaperWidth = new JComboBox<String>(new String[] { "45", "57", "64", "80" });
			comboPaperWidth.setSelectedIndex(comboPaperWidth.getItemCount() - 1); // по умолчанию выбираем последнюю
			add(comboPaperWidth, "pushx, alignx left, wrap 10");

			// настройки последовательного порта
			add(serialPanel, "spanx 3, wrap, growx");

			// из настроек
			if (printerSettings != null && printerSettings.getPaper() != null && printerSettings.getPaper().getWidth() > 0) {
				comboPaperWidth.setSelectedItem(Integer.toString(printerSettings.getPaper().getWidth()));
			}
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// 1. сохраняем последовательный порт
			XmlSerialSettings serial = new XmlSerialSettings();
			serialPanel.saveChanges(serial);
			XmlPrinter xmlPrinter = (XmlPrinter) config;
			xmlPrinter.setSerialSettings(serial);

			// 2. сохраняем ширину бумаги
			if (comboPaperWidth.getSelectedIndex() != -1) {
				XmlPaper xmlPaper = new XmlPaper();
				xmlPaper.setWidth(Integer.parseInt((String) comboPaperWidth.getSelectedItem()));
				xmlPrinter.setPaper(xmlPaper);
			}
		}

		@Override
		public void applyDetectedSettings(Object config) {
			serialPanel.applyDetectedSettings(config);
		}
	}
}
