/*
 * Drives a fiscal receipt printer through the Fptr driver library and also exposes it as a
 * configurable, auto-detectable device. open() or autoDetectDevice() probe serial ports through
 * detectDevice, which fills the shared device fields (line width, pixel width, cutter flag, shift
 * and registration data) that later calls rely on. Document streams only queue FptrCommand
 * objects. printDocument later runs them in order against the single shared Fptr handle, and for
 * fiscal streams it cancels the receipt if any step fails. Shift, report and status methods talk
 * to the handle directly, and the nested config panel edits the port and fiscal flag stored in
 * XmlPrinter.
 */
package net.garvetra.tso.hw.print.drivers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.function.Function;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.app.KkmServerPanel;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DetectableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.atol.drivers10.fptr.Fptr;

public class Atol10 implements FiscalPrinter, PrintDriver, ConfigurableDevice, DetectableDevice {
	/**
	 * Source of the optional fixed serial port used by open(), and of the initial values shown by
	 * AtolConfigPanel.
	 */
	private XmlPrinter printerSettings;
	/**
	 * Single driver handle used by every method and by every queued command. It is null before
	 * open() or detection, after a failed open(), after close(), and after autoDetectDevice()
	 * returns.
	 */
	private Fptr	fptr;
	private	Logger	logger = LoggerFactory.getLogger(getClass());
	/**
	 * This field and the ones below are filled by detectDevice and getStatus, and stay null, zero
	 * or false until a device has been detected.
	 */
	private	Integer	shiftNumber;
	private	String	modelName;
	/**
	 * Characters per printed line for normal font. getLineWidth halves it for big font, and
	 * endLine truncates text to that width.
	 */
	private	int		lineLength;
	/**
	 * Updated by getStatus and cleared by a successful printZReport. openShift does not set it, so
	 * it only changes after the next getStatus call.
	 */
	private	boolean	shiftOpened;
	private	boolean	shiftExpired;
	/**
	 * Set through setCashierName and sent as the operator before opening a shift, printing a
	 * Z-report, and opening each fiscal receipt. When it is null, openReceipt skips the operator
	 * login.
	 */
	private	String	cashierName;
	/**
	 * Printable width in pixels, used to compute the scale percentage for uploaded and printed
	 * images.
	 */
	private	int		lineInPixels;
	private	boolean	hasCutter;
	private	String	inn;
	private	String regNumber;
	private	String	fiscalNumber;

	public Atol10(XmlPrinter printerSettings) {
		this.printerSettings = printerSettings;
	}

	@Override
	public String getModelName() {
		return modelName;
	}

	/**
	 * Returns false at the first failure of setSettings, open or the device info query. Failures
	 * of the later fiscal storage queries are only logged, so detection can succeed with inn,
	 * regNumber or fiscalNumber still unset.
	 */
	private boolean detectDevice(String port) {
		logger.info("Checking ATOL at {}...", port);
		// JSON settings for the driver: model, port kind, COM port name and baud rate
		String settings = String.format("{\"%s\": %d, \"%s\": %d, \"%s\": \"%s\", \"%s\": %d}",
				"Model",
				500,
				"Port",
				0,
				"ComFile",
				port,
				"BaudRate",
				115200);

		if (fptr.setSettings(settings) != 0) {
			logger.debug("Error calling fptr.setSettings: {} ({})",
					fptr.errorCode(), fptr.errorDescription());
			return false;
		}

		if (fptr.open() != 0) {
			logger.info("Error opening ATOL at {}: {} ({})",
					port, fptr.errorCode(), fptr.errorDescription());
			return false;
		}

		logger.info("ATOL was found at {}", port);
		// The driver works through parameters: each call such as queryData uses the parameters set
		// just before it, and the results are then read back with getParam methods.
		fptr.setParam(65587, 0);
		if (fptr.queryData() != 0) {
			logger.info("Error querying ATOL info: {} ({})",
					fptr.errorCode(), fptr.errorDescription());
			return false;
		}

		int model = (int)fptr.getParamInt(65544);
		// Only the model codes listed here set hasCutter to true. Nothing in this class sets it
		// back to false, so an earlier true value survives a later detection of another model.
		switch (model) {
		case 20:
		case 23:
		case 30:
		case 35:
		case 38:
		case 41:
		case 45:
		case 46:
		case 47:
		case 52:
		case 53:
		case 76:
			hasCutter = true;
			break;
		default:
			break;
		}

		// All four values come from the same queryData response fetched above.
		shiftNumber = (int)fptr.getParamInt(65599);
		modelName = fptr.getParamString(65603);
		lineLength = (int)fptr.getParamInt(65601);
		lineInPixels = (int)fptr.getParamInt(65602);

		// The same fnQueryData call returns different data depending on the selector parameter set
		// before it; this block and the next one each select their own set of values.
		fptr.setParam(65622, 9);
		if (fptr.fnQueryData() != 0) {
			logger.warn("Error fetching registration data: {} ({})",
					fptr.errorCode(), fptr.errorDescription());
		} else {
			inn = fptr.getParamString(1018);
			regNumber = fptr.getParamString(1037);
		}

		fptr.setParam(65622, 2);
		if (fptr.fnQueryData() != 0) {
			logger.warn("Error fetching FN data: {} ({})",
					fptr.errorCode(), fptr.errorDescription());
		} else {
			fiscalNumber = fptr.getParamString(65559);
		}

		// The return value is ignored. The call is made for its side effects: it fills
		// shiftOpened, shiftExpired and shiftNumber before any caller asks for them.
		getStatus();
		fptr.beep();

		return true;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		try {
			fptr = new Fptr();
			logger.info("FPTR driver was found, version {}", fptr.version());
		} catch (Exception e) {
			logger.error("Error initializing FPTR", e);
			throw new DeviceNotFoundException();
		}

		// A configured port limits the probe to that port. Otherwise every COM port is tried in
		// order and the first one that passes detectDevice is kept open.
		String[] ports;
		if (printerSettings.getSerialSettings() != null
				&& printerSettings.getSerialSettings().getPort() != null)
			ports = new String[] {printerSettings.getSerialSettings().getPort()};
		else
			ports = SerialDevice.getComPorts();

		for (String port : ports) {
			if (detectDevice(port))
				return;
		}

		// No port matched, so the handle is released and set to null before throwing.
		fptr.destroy();
		fptr = null;
		throw new DeviceNotFoundException();
	}

	@Override
	public void close() {
		// After the first call fptr is null, so later calls only reassign null.
		if (fptr != null) {
			if (fptr.isOpened())
				fptr.close();
			fptr.destroy();
		}

		fptr = null;
	}

	@Override
	protected void finalize() throws Throwable {
		if (fptr != null)
			fptr.destroy();
		super.finalize();
	}

	@Override
	public PrinterStream openDocument() {
		return new DocumentStream();
	}

	@Override
	public synchronized void printDocument(PrinterStream stream) throws PrintException {
		List<FptrCommand> commands = ((DocumentStream)stream).commands;
		boolean success = true;
		try {
			for (FptrCommand command : commands) {
				// Clears parameters left by the previous command, so each command starts from only
				// the values it sets itself.
				fptr.resetParams();
				logger.trace("Document command: {}", command);

				if (command.perform() != 0) {
					logger.warn("Command execution error (code {}, description {}): {}",
							fptr.errorCode(), fptr.errorDescription(), command.toString());
					success = false;
					throw new PrintException.KKMErrorException(fptr.errorCode(), fptr.errorDescription());
				}
			}

			// After all commands succeed, a fiscal stream must also leave the device with its
			// document closed. A negative result is treated as a failure.
			if (stream instanceof PrinterFiscalStream &&
					fptr.checkDocumentClosed() < 0) {
				success = false;
				throw new PrintException("Document is not closed");
			}
		} finally {
			// On any failure of a fiscal stream, the open receipt is cancelled so the device is
			// not left in the middle of a receipt. Plain document streams are never cancelled.
			if (!success && stream instanceof PrinterFiscalStream)
				fptr.cancelReceipt();
		}
	}

	@Override
	public synchronized PrinterStatus getStatus() {
		fptr.setParam(65587, 0);
		if (fptr.queryData() != 0)
			return PrinterStatus.ioError;
		boolean isPrinterConnectionLost = fptr.getParamBool(65605);
		if (isPrinterConnectionLost)
			return PrinterStatus.ioError;

		boolean isPrinterError = fptr.getParamBool(65606);
		boolean isCutError = fptr.getParamBool(65607);
		boolean isPrinterOverheat = fptr.getParamBool(65608);
		boolean isDeviceBlocked = fptr.getParamBool(65708);
		if (isPrinterError || isCutError || isPrinterOverheat || isDeviceBlocked) {
			logger.debug("Printer error: {}, cutter error: {}, overheat: {}, blocked: {}",
					isPrinterError, isCutError, isPrinterOverheat, isDeviceBlocked);
			return PrinterStatus.hardwareError;
		}

		// Shift state: 0 - closed, 2 - expired
		long shiftState = fptr.getParamInt(65592);
		// For state 0, shiftOpened becomes false and shiftExpired becomes false. For state 2, both
		// become true. Both cases report shiftExpired, which callers use to decide on a Z-report
		// or a shift opening.
		if (shiftState == 0L ||
				shiftState == 2L) {
			shiftExpired = shiftState == 2L;
			shiftOpened = shiftState != 0L;
			return PrinterStatus.shiftExpired;
		}

		shiftOpened = true;
		shiftExpired = false;
		boolean isPaperPresent = fptr.getParamBool(65594);
		boolean isCoverOpened = fptr.getParamBool(65595);
		if (!isPaperPresent || isCoverOpened) {
			logger.debug("Paper: {}, cover opened: {}", isPaperPresent, isCoverOpened);
			return PrinterStatus.outOfPaper;
		}

		shiftNumber = (int)fptr.getParamInt(65599);
		// The ok path also cancels any receipt still open on the device.
		fptr.cancelReceipt();
		return PrinterStatus.ok;
	}

	@Override
	public boolean supportsPreloadedImages() {
		return true;
	}

	@Override
	public void clearUploadedImages() throws IOException {
		logger.debug("Clearing pictures...");
		if (fptr.clearPictures() != 0)
			throw new IOException("Error clearing pictures: " + fptr.errorCode() + " (" + fptr.errorDescription() + ")");
	}

	@Override
	public int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException {
		logger.debug("Uploading image...");
		byte[] buffer = new byte[image.getWidth()*image.getHeight()];
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Only pure black (RGB 0, alpha ignored) becomes 0xff. Every other colour becomes
				// 0.
				buffer[y*image.getWidth()+x] = (byte)((image.getRGB(x, y) & 0xffffff) != 0 ? 0 : 0xff);
			}
		}
		// Integer division happens before the 0.9 factor. For example, with lineInPixels 576 and
		// width 1000: 57600/1000 gives 57, times 0.9 gives 51.3. With width 288 the value is 180,
		// capped at 100.
		double scale = Math.min(100, (lineInPixels*100/image.getWidth())*0.9);
		fptr.setParam(65757, buffer);
		fptr.setParam(65584, image.getWidth());
		fptr.setParam(65685, scale);

		if (fptr.uploadPixelBufferMemory() != 0)
			throw new IOException("Error uploading picture: " + fptr.errorCode() + " (" + fptr.errorDescription() + ")");
		return (int)fptr.getParamInt(65586);
	}

	@Override
	public boolean hasCutter() {
		return hasCutter;
	}

	@Override
	public PrinterResolution getResolution() {
		return PrinterResolution.MEDIUM;
	}

	@Override
	public void openCashBox() {
		logger.debug("Opening cashbox...");
		if (fptr.openDrawer() != 0)
			logger.info("Error opening cashbox: {} ({})", fptr.errorCode(), fptr.errorDescription());
	}

	@Override
	public String getRegistryNumber() {
		return regNumber;
	}

	@Override
	public String getFiscalNumber() {
		return fiscalNumber;
	}

	@Override
	public synchronized void printZReport() throws PrintException {
		logger.debug("Printing Z-report...");
		fptr.setParam(1021,
				cashierName);
		fptr.operatorLogin();
		fptr.setParam(65546,
				0);
		try {
			if (fptr.report() != 0)
				throw new PrintException("Error printing Z-report: " + fptr.errorCode() + " (" + fptr.errorDescription() + ")");
			shiftExpired = false;
			shiftOpened = false;
		} finally {
			fptr.checkDocumentClosed();
		}
	}

	@Override
	public boolean requiresZReportPrinting() {
		return true;
	}

	@Override
	public void printXReport() throws PrintException {
		logger.debug("Printing X-report...");
		fptr.setParam(65546,
				1);
		if (fptr.report() != 0)
			throw new PrintException("Error printing X-report: " + fptr.errorCode() + " (" + fptr.errorDescription() + ")");
		fptr.checkDocumentClosed();
	}

	@Override
	public synchronized void openShift() throws PrintException {
		logger.debug("Opening shift...");
		fptr.setParam(1021,
				cashierName);
		fptr.operatorLogin();
		try {
			if (fptr.openShift() != 0)
				throw new PrintException("Error opening shift: " + fptr.errorCode() + " (" + fptr.errorDescription() + ")");
			fptr.setParam(65587,
					14);
			if (fptr.queryData() == 0)
				shiftNumber = (int)fptr.getParamInt(65599);
		} finally {
			fptr.checkDocumentClosed();
		}
	}

	@Override
	public boolean isShiftOpen() {
		return shiftOpened;
	}

	@Override
	public boolean isShiftExpired() {
		return shiftExpired;
	}

	@Override
	public boolean printZReportToBuffer() throws PrintException {
		return false;
	}

	@Override
	public PrinterFiscalStream openFiscalDocument(boolean paperCopy, BigDecimal acceptedAmount,
			Currency currency, PaymentType paymentType, FiscalReceipt receipt)
					throws PrintException {
		return new FiscalDocumentStream(paperCopy, acceptedAmount, currency, paymentType, receipt);
	}

	@Override
	public PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal refundAmount,
			Currency currency, PaymentType paymentType, FiscalReceipt receipt) {
		return new RefundDocumentStream(paperCopy, refundAmount, currency, paymentType, receipt);
	}

	/**
	 * Both arguments are ignored.
	 */
	@Override
	public void setPosInfo(int id, String address) {
	}

	@Override
	public void setCashierName(String name) {
		this.cashierName = name;
	}

	@Override
	public Integer getFiscalShiftNumber() {
		return shiftNumber;
	}

	@Override
	public String getINN() {
		return inn;
	}

	/**
	 * Queues commands instead of printing. Nothing reaches the device until printDocument runs the
	 * list. Text is gathered in printingLine until endLine turns it into one CmdPrintLine.
	 */
	protected class DocumentStream implements PrinterStream {
		protected StringBuilder	printingLine;
		protected boolean		bigLineFont;
		protected List<FptrCommand> commands = new ArrayList<>();

		public DocumentStream() {
			printingLine = new StringBuilder();
			bigLineFont = false;
		}

		@Override
		public void printBarcode(String data, int height) {
			// The caller's height is multiplied by 16 before it reaches the driver; for example, 5
			// becomes 80.
			commands.add(new CmdPrintBarcode(6, data, height*16, null));
		}

		@Override
		public void printQRCode(String data) {
			// QR codes are sent with a fixed scale and no height, unlike printBarcode.
			commands.add(new CmdPrintBarcode(11, data, null, 4));
		}

		@Override
		public void printImage(BufferedImage image) {
			commands.add(new CmdPrintImage(image));
		}

		@Override
		public void printPreloadedImage(int index, int width) {
			// The width argument is ignored. The slot index alone selects the uploaded image.
			commands.add(new CmdPrintPreloadedImage(index));
		}

		@Override
		public void openCashBox() {
			commands.add(new CmdOpenCashbox());
		}

		/**
		 * Style calls add no command, so italic, bold and underline have no effect on this device.
		 */
		@Override
		public void turnItalic(boolean on) {}

		@Override
		public void turnBold(boolean on) {}

		@Override
		public void turnUnderline(boolean on) {}

		@Override
		public void print(String text) {
			printingLine.append(text);
		}

		@Override
		public void startLine(boolean big) {
			// Any unfinished text from a previous line is discarded, and the font size applies to
			// the whole new line.
			printingLine.delete(0, printingLine.length());
			bigLineFont = big;
		}

		@Override
		public void endLine() {
			// An empty line becomes a single space, so it still produces a print command.
			if (printingLine.length() == 0)
				printingLine.append(' ');
			// Excess text is cut, not wrapped. With lineLength 48 and a big line, the width is 24,
			// so a 30-character line is cut to its first 24 characters.
			if (printingLine.length() > getLineWidth(bigLineFont))
				printingLine.delete(getLineWidth(bigLineFont), printingLine.length());
			commands.add(new CmdPrintLine(printingLine.toString(), bigLineFont));
			printingLine.delete(0, printingLine.length());
		}

		@Override
		public void closeDocument() {
			// Three line feeds are always queued. The cut is added only when hasCutter was true at
			// detection.
			for (int i = 0; i < 3; i++)
				commands.add(new CmdLineFeed());
			if (hasCutter)
				commands.add(new CmdCutPaper());
		}

		@Override
		public int getLineWidth(boolean big) {
			return lineLength / (big ? 2 : 1);
		}
	}

	/**
	 * Expected order is openReceipt, printGoods, closeReceipt, then printDocument. receiptNumber,
	 * fiscalSign and fiscalDocument stay at 0 or null until the read commands queued by
	 * closeReceipt have run.
	 */
	private class FiscalDocumentStream extends DocumentStream implements PrinterFiscalStream {
		private boolean		paperCopy;
		private BigDecimal	acceptedAmount;
		@SuppressWarnings("unused")
		private Currency	currency;
		private	PaymentType	paymentType;
		private FiscalReceipt	receipt;
		private int			receiptNumber;
		private	String		fiscalSign;
		private	String		fiscalDocument;

		public FiscalDocumentStream(boolean paperCopy, BigDecimal acceptedAmount,
				Currency currency, PaymentType paymentType, FiscalReceipt receipt) {
			super();
			this.paperCopy = paperCopy;
			this.acceptedAmount = acceptedAmount;
			this.currency = currency;
			this.paymentType = paymentType;
			this.receipt = receipt;
		}

		// По умолчанию - чек прихода
		protected int getReceiptType() {
			return 1;
		}

		@Override
		public String getFiscalDocument() {
			return fiscalDocument;
		}

		@Override
		public String getFiscalSign() {
			return fiscalSign;
		}

		@Override
		public int getReceiptNumber() {
			return receiptNumber;
		}

		@Override
		public void openReceipt() {
			if (cashierName != null)
				commands.add(new CmdOperatorLogin(cashierName, null));
			// The receipt is electronic exactly when no paper copy is asked for. The payer phone
			// takes precedence over the email, and when both are null no payer parameter is set.
			commands.add(new CmdOpenReceipt(getReceiptType(), !paperCopy,
					receipt.getPayerPhone() != null ? receipt.getPayerPhone() : receipt.getPayerEmail()));
		}

		@Override
		public void closeReceipt() {
			// Card and cash map to separate driver payment types. Any other PaymentType registers
			// no payment before the receipt is closed.
			if (paymentType == PaymentType.card)
				commands.add(new CmdRegPayment(1,
						acceptedAmount));
			if (paymentType == PaymentType.cash)
				commands.add(new CmdRegPayment(0,
						acceptedAmount));
			commands.add(new CmdCloseReceipt());
			// The lambdas write into this stream's fields when printDocument runs them, which is
			// how results flow back to the caller after printing.
			commands.add(new CmdReadFiscalData((fd) -> { fiscalDocument = fd; return null;},
					(fpd) -> { fiscalSign = fpd; return null; }));
			commands.add(new CmdReadReceiptNumber((r) -> { receiptNumber = r; return null; }));
		}

		@Override
		public void printGoods() {
			for (SaleItem item : receipt.getItems()) {
				BigDecimal discount = null;
				BigDecimal price = item.getPrice();
				if (item.getDiscount() != null && item.getDiscount().getAmount() != null) {
					discount = item.getDiscount().getAmount();
					price = item.getPrice().subtract(
							new BigDecimal(discount.doubleValue() / item.getQuantity().doubleValue()).setScale(item.getPrice().scale(), RoundingMode.HALF_EVEN));
				}
				commands.add(new CmdRegPosition(item.getName(), price, item.getQuantity().doubleValue(),
						item.getTaxCode(), discount));
			}
		}

	}

	/**
	 * Runs the same flow as a sale receipt. Only the receipt type passed to CmdOpenReceipt
	 * differs.
	 */
	private class RefundDocumentStream extends FiscalDocumentStream {
		public RefundDocumentStream(boolean paperCopy, BigDecimal acceptedAmount,
				Currency currency, PaymentType paymentType, FiscalReceipt receipt) {
			super(paperCopy, acceptedAmount, currency, paymentType, receipt);
		}

		@Override
		protected int getReceiptType() {
			return 2;
		}

	}

	/**
	 * perform returns the driver result code, where 0 means success. printDocument stops at the
	 * first nonzero code and reads the error details from fptr.
	 */
	private interface FptrCommand {
		int perform();
	}

	private class CmdPrintBarcode implements FptrCommand {
		private int type;
		private String data;
		private Integer height;
		private Integer scale;

		public CmdPrintBarcode(int type, String data, Integer height, Integer scale) {
			this.type = type;
			this.data = data;
			this.height = height;
			this.scale = scale;
		}

		@Override
		public int perform() {
			fptr.setParam(65576, data);
			fptr.setParam(65577, type);
			fptr.setParam(65538,
					1);
			if (height != null)
				fptr.setParam(65583, height.intValue());
			if (scale != null)
				fptr.setParam(65574, scale.intValue());
			return fptr.printBarcode();
		}

		@Override
		public String toString() {
			return "Print barcode (Type: " + type + "): " + data;
		}
	}

	private class CmdOpenCashbox implements FptrCommand {
		@Override
		public int perform() {
			return fptr.openDrawer();
		}

		@Override
		public String toString() {
			return "Open cashbox";
		}
	}

	private class CmdPrintPreloadedImage implements FptrCommand {
		private	int index;

		public CmdPrintPreloadedImage(int index) {
			this.index = index;
		}

		@Override
		public int perform() {
			fptr.setParam(65586, index);
			fptr.setParam(65538,
					1);
			return fptr.printPictureByNumber();
		}

		@Override
		public String toString() {
			return "Print pre-loaded image #" + index;
		}
	}

	private class CmdPrintImage implements FptrCommand {
		private byte[] buffer;
		private double scale;
		private int imageWidth;

		/**
		 * The pixel buffer and scale are computed when the command is queued, so changes to the
		 * image afterwards are not printed. This uses the same black-only conversion and scale
		 * rule as uploadImage.
		 */
		public CmdPrintImage(BufferedImage image) {
			buffer = new byte[image.getWidth()*image.getHeight()];
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++)
					buffer[y*image.getWidth()+x] = (byte)((image.getRGB(x, y) & 0xffffff) != 0 ? 0 : 0xff);
			}

			scale = Math.min(100, (lineInPixels*100/image.getWidth())*0.9);
			this.imageWidth = image.getWidth();
		}

		@Override
		public int perform() {
			fptr.setParam(65757, buffer);
			fptr.setParam(65584, imageWidth);
			fptr.setParam(65685, scale);
			fptr.setParam(65538,
					1);
			return fptr.printPixelBuffer();
		}

		@Override
		public String toString() {
			// The height is derived from the buffer length; for example, a 60000-byte buffer with
			// width 300 is shown as 300x200.
			return "Print image, " + imageWidth + "x" + buffer.length/imageWidth;
		}

	}

	private class CmdPrintLine implements FptrCommand {

		private	boolean big;
		private String text;

		public CmdPrintLine(String text, boolean big) {
			this.text = text;
			this.big = big;
		}

		@Override
		public int perform() {
			fptr.setParam(65536, text);
			// The single big flag is sent under two parameter ids, so both are always set to the
			// same value.
			fptr.setParam(65540, big);
			fptr.setParam(65541, big);

			return fptr.printText();
		}

		@Override
		public String toString() {
			return "Print line (" + (big ? "big" : "normal") + "): " + text;
		}

	}

	private class CmdLineFeed implements FptrCommand {

		@Override
		public int perform() {
			return fptr.lineFeed();
		}

		@Override
		public String toString() {
			return "Line feed";
		}

	}

	private class CmdCutPaper implements FptrCommand {
		@Override
		public int perform() {
			return fptr.cut();
		}

		@Override
		public String toString() {
			return "Paper cut";
		}
	}

	private class CmdOperatorLogin implements FptrCommand {
		private	String	name;
		private	String	inn;

		public CmdOperatorLogin(String name, String inn) {
			this.name = name;
			this.inn = inn;
		}

		@Override
		public int perform() {
			fptr.setParam(1021, name);
			// The second parameter is sent only when it is non-null. openReceipt always passes
			// null, so only the name is set there.
			if (inn != null)
				fptr.setParam(1203, inn);
			return fptr.operatorLogin();
		}

		@Override
		public String toString() {
			return "Operator login. Name: " + name + ", INN: " + inn;
		}

	}

	private class CmdOpenReceipt implements FptrCommand {
		private	int		receiptType;
		private	boolean	electronic;
		private	String	payer;

		public CmdOpenReceipt(int receiptType, boolean electronic, String payer) {
			this.receiptType = receiptType;
			this.electronic = electronic;
			this.payer = payer;
		}

		@Override
		public int perform() {
			fptr.setParam(65545, receiptType);
			fptr.setParam(65572, electronic);
			if (payer != null)
				fptr.setParam(1117, payer);
			return fptr.openReceipt();
		}

		@Override
		public String toString() {
			return String.format("Open receipt, type: %d, electronic: %b, payer: %s",
					receiptType, electronic, payer);
		}
	}

	private class CmdRegPayment implements FptrCommand {
		private	int type;
		private	BigDecimal amount;

		public CmdRegPayment(int type, BigDecimal amount) {
			this.type = type;
			this.amount = amount;
		}

		@Override
		public int perform() {
			fptr.setParam(65564, type);
			// The amount is sent as a double, as are the price and discount in CmdRegPosition.
			fptr.setParam(65565, amount.doubleValue());
			return fptr.payment();
		}

		@Override
		public String toString() {
			return String.format("Register payment, type: %d, value: %.2f",
					type, amount.doubleValue());
		}
	}
	private class CmdCloseReceipt implements FptrCommand {
		@Override
		public int perform() {
			return fptr.closeReceipt();
		}

		@Override
		public String toString() {
			return "Close receipt";
		}
	}

	private class CmdRegPosition implements FptrCommand {
		private String		name;
		private BigDecimal	price;
		private double		quantity;
		private int			taxCode;
		private	BigDecimal	discount;

		public CmdRegPosition(String name, BigDecimal price, double quantity, int taxCode, BigDecimal discount) {
			this.name = name;
			this.price = price;
			this.quantity = quantity;
			this.taxCode = taxCode;
			this.discount = discount;
		}

		@Override
		public String toString() {
			return "CmdRegPosition [name=" + name + ", price=" + price + ", quantity=" + quantity + ", taxCode="
					+ taxCode + ", discount=" + discount + "]";
		}

		@Override
		public int perform() {
			fptr.setParam(65631, name);
			fptr.setParam(65632, price.doubleValue());
			fptr.setParam(65633, quantity);
			fptr.setParam(65569, taxCode);
			if (discount != null)
				fptr.setParam(65562, discount.doubleValue());
		    return fptr.registration();
		}

	}

	private class CmdReadFiscalData implements FptrCommand {
		private	Function<String, Void> fdReader;
		private Function<String, Void> fpdReader;

		public CmdReadFiscalData(Function<String, Void> fdReader, Function<String, Void> fpdReader) {
			this.fdReader = fdReader;
			this.fpdReader = fpdReader;
		}

		@Override
		public int perform() {
			// If the query fails, its code is returned and neither reader is called, so the stream
			// fields stay unset. The document number is zero-padded to ten digits; for example,
			// 123 becomes "0000000123".
			fptr.setParam(65622,
					5);
			int r = fptr.fnQueryData();
			if (r != 0)
				return r;
			fdReader.apply(String.format("%010d", fptr.getParamInt(65598)));
			fpdReader.apply(fptr.getParamString(65626));
			return 0;
		}

		@Override
		public String toString() {
			return "CmdReadFiscalData";
		}
	}

	private class CmdReadReceiptNumber implements FptrCommand {
		private	Function<Integer, Void> rReader;

		public CmdReadReceiptNumber(Function<Integer, Void> rReader) {
			this.rReader = rReader;
		}

		@Override
		public String toString() {
			return "CmdReadReceiptNumber";
		}

		@Override
		public int perform() {
			// Same pattern with a different selector: the receipt number is handed to the reader
			// only after a successful query.
			fptr.setParam(65622,
					6);
			int r = fptr.fnQueryData();
			if (r != 0)
				return r;
			rReader.apply((int)fptr.getParamInt(65597));
			return 0;
		}
	}

	@Override
	public Object autoDetectDevice() throws DeviceNotFoundException {
		String[] ports = SerialDevice.getComPorts();

		if (fptr != null)
			fptr.destroy();
		fptr = new Fptr();

		try {
			for (String port : ports) {
				if (detectDevice(port)) {
					XmlSerialSettings xmlSerial = new XmlSerialSettings();
					xmlSerial.setPort(port);
					return xmlSerial;
				}
			}
		} finally {
			if (fptr != null) {
				fptr.destroy();
				fptr = null;
			}
		}

		throw new DeviceNotFoundException();
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new AtolConfigPanel();
	}

	/**
	 * Index 0 of the port list is the auto entry. Saving with it selected leaves the port null,
	 * which makes open() scan every port.
	 */
	public class AtolConfigPanel extends DeviceConfigPanel {
		private	JCheckBox			checkFiscalMode;
		private KkmServerPanel		sharingPanel;
		private	JComboBox<String>	comboPort;

		public AtolConfigPanel() {
			super(new MigLayout("ins 0, fillx"));

			add(new JLabel(Configurator.getString("captions.port.name")), "wrap");

			comboPort = new JComboBox<>();
			comboPort.addItem(Configurator.getString("captions.auto"));
			for (String s : SerialDevice.getComPorts()) {
				comboPort.addItem(s);
			}
			add(comboPort, "");

			checkFiscalMode = new JCheckBox(Configurator.getString("captions.fiscal_mode"));
			add(checkFiscalMode, "gapx 20, wrap 20, spanx 2, alignx right");
			// With no stored value, fiscal mode defaults to selected.
			if (printerSettings != null && printerSettings.getFiscal() != null)
				checkFiscalMode.setSelected(printerSettings.getFiscal());
			else
				checkFiscalMode.setSelected(true);

			sharingPanel = new KkmServerPanel(printerSettings);
			add(sharingPanel, "spanx 3, wrap, growx");

			if (printerSettings != null && printerSettings.getSerialSettings() != null) {
				applyDetectedSettings(printerSettings.getSerialSettings());
			}
		}

		@Override
		public void applyDetectedSettings(Object config) {
			XmlSerialSettings ss = (XmlSerialSettings)config;
			comboPort.setSelectedIndex(0);
			if (ss.getPort() != null)
				comboPort.setSelectedItem(ss.getPort());
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			XmlSerialSettings xmlSerial = new XmlSerialSettings();
			if (comboPort.getSelectedIndex() > 0)
				xmlSerial.setPort((String)comboPort.getSelectedItem());

			XmlPrinter xmlPrinter = (XmlPrinter)config;
			xmlPrinter.setSerialSettings(xmlSerial);
			xmlPrinter.setFiscal(checkFiscalMode.isSelected());
			if (checkFiscalMode.isSelected() && !"RUB".equals(ShopConfigPanel.shopCurrency))
				throw new ConfigurationException(Configurator.getString("msg.fiscal_currency_not_supported"));

			sharingPanel.saveChanged(xmlPrinter);
		}
	}

}
