/*
 * Simulates a fiscal printer by writing documents to standard output instead of a device. Shift
 * state is the openTime timestamp, with 0 meaning closed. openShift sets it, printZReport and
 * printZReportToBuffer clear it, and getStatus derives the status from it. Document streams
 * collect text lines that printDocument prints. Fiscal streams must be used as openReceipt, then
 * printGoods, then closeReceipt, because openReceipt initialises the running total. Receipt
 * numbers come from a static counter that every instance shares.
 */
package net.garvetra.tso.hw.print.drivers;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;

public class ConsolePrinter implements PrintDriver, ConfigurableDevice, FiscalPrinter {

	/**
	 * Time in milliseconds when the shift was opened, or 0 while no shift is open.
	 */
	private long openTime;
	private String cashierName;

	/**
	 * Only supplies the random ФД and ФПД values printed by closeReceipt.
	 */
	private static final Random rnd = new Random();

	/**
	 * Static, so every instance and stream shares one counter; openShift resets it to 0.
	 */
	private static int receiptNumber = 0;

	/**
	 * The settings are ignored.
	 */
	public ConsolePrinter(XmlPrinter xmlPrinter) {
	}

	public String getRegistryNumber() {
		return "12345678";
	}

	


	public String getFiscalNumber() {
		return "0000000001";
	}

	public Integer getFiscalShiftNumber() {
		return 1;
	}

	

	public void printZReport() throws PrintException {
		// A Z-report needs an open shift and closes it by zeroing openTime.
		if (openTime == 0) {
			throw new PrintException("Shift is not opened");
		}
		System.out.print("Printing Z-report");
		openTime = 0;
	}

	public void printXReport() throws PrintException {
		System.out.print("Printing X-report");
	}

	
	public void openShift() throws PrintException {
		// Opening fails while a shift is already open.
		if (openTime != 0) {
			throw new PrintException("Shift is not opened");
		}
		receiptNumber = 0;
		openTime = System.currentTimeMillis();
	}

	public boolean isShiftOpen() {
		return openTime > 0;
	}

	public boolean isShiftExpired() {
		if (openTime == 0) {
			return false;
		}
		// 24 × 3600 × 1000 = 86,400,000 ms, which fits in int. A closed shift never counts as
		// expired.
		return (System.currentTimeMillis() - openTime) > 24 * 3600 * 1000;
	}

	@Override
	public boolean printZReportToBuffer() throws PrintException {
		// Closes the shift without checking that one was open, and reports the report as buffered.
		openTime=0;
		return true;
	}

	public PrinterFiscalStream openFiscalDocument(BigDecimal acceptedAmount,
			Currency currency, PaymentType payType, FiscalReceipt receipt) throws PrintException {
		// Type 0 marks a sale; openRefundDocument uses 1. The type picks the receipt title and
		// whether change is printed.
		return new FiscalStream(0, acceptedAmount, currency, payType, receipt);
	}

	public void setCashierName(String cashier) {
		this.cashierName = cashier;
	}

	public PrinterFiscalStream openRefundDocument(BigDecimal refundAmount,
			Currency currency, PaymentType payType, FiscalReceipt receipt) {
		return new FiscalStream(1, refundAmount, currency, payType, receipt);
	}


	public PrinterResolution getResolution() {
		return PrinterResolution.HIGH;
	}

	public DeviceConfigPanel getConfigPanel() {
		// Save and apply do nothing, because the driver has no settings; the panel only shows a
		// centred caption.
		DeviceConfigPanel panel=new DeviceConfigPanel(new BorderLayout()) {
			@Override
			public void saveChanges(Object config) {
				
			}

			@Override
			public void applyDetectedSettings(Object config) {
				
			}
		};
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		panel.add(new JLabel(Configurator.getString("captions.no_settings_for_driver"),SwingConstants.CENTER),BorderLayout.CENTER);
		return panel;
	}

	public String getModelName() {
		return null;
	}

	public void open() throws DeviceNotFoundException {
	}

	public void close() {
	}

	public void openCashBox() {
	}

	public PrinterStream openDocument() {
		return new ConsoleStream();
	}


	public void printDocument(PrinterStream stream) throws PrintException {
		// The cast needs a stream produced by this class; any other PrinterStream raises
		// ClassCastException.
		for (String l : ((ConsoleStream)stream).lines) {
			System.out.println(l);
		}
	}

	public PrinterStatus getStatus() {
		// A closed shift and an expired shift both report shiftExpired.
		if (isShiftOpen() && ! isShiftExpired()) {
			return PrinterStatus.ok;
		}
		return PrinterStatus.shiftExpired;
	}

	public boolean supportsPreloadedImages() {
		return false;
	}

	public void clearUploadedImages() throws IOException {
	}



	public boolean hasCutter() {
		return true;
	}

	@Override
	public int uploadImage(BufferedImage image)
			throws IllegalArgumentException, UnsupportedOperationException,
			IOException {
		throw new UnsupportedOperationException();
	}
	
	private class ConsoleStream implements PrinterStream {

		/**
		 * Finished lines, printed in order by printDocument.
		 */
		private List <String> lines=new ArrayList<String>();
		/**
		 * Text of the line being built; endLine moves it into lines.
		 */
		private StringBuilder line=new StringBuilder(); 
		
		public ConsoleStream() {
		}

		public void openCashBox() {
			lines.add("*** OPEN CASHBOX ***");
		}

		public void printBarcode(String barcode, int barcodeTypeHint) {
			lines.add("BARCODE: "+barcode);
		}

		public void printQRCode(String qrCode) {
			lines.add("QRCODE: "+qrCode);
		}

		public void turnItalic(boolean state) {
			// The state argument is ignored, so switching on and switching off append the same
			// marker; the same holds for bold and underline.
			line.append("//");
		}

		public void turnBold(boolean state) {
			line.append("*");
		}

		public void turnUnderline(boolean state) {
			line.append("_");
		}


		public void print(String string) {
			line.append(string);
		}

		public void closeDocument() {
		}

		public int getLineWidth(boolean doubleWidth) {
			return 80;
		}

		public void startLine(boolean doubleWidth) {
			// Discards any unfinished text instead of saving it.
			line.delete(0, line.length());
		}

		public void endLine() {
			lines.add(line.toString());
			line.delete(0, line.length());
		}

		public void printPreloadedImage(int index, int mode) {
		}

		public void printImage(BufferedImage image) {
			// Goes straight to standard output rather than into lines, so it appears before the
			// whole buffered document.
			System.out.println("IMAGE");
		}

		protected void printCenter(String text) {
			// Pads by half the free width. For an empty line and 20 characters of text, (80 − 20 −
			// 0) / 2 = 30 spaces. Text wider than the line gets no padding.
			int n=Math.max(0, (getLineWidth(false)-text.length()-line.length())/2);
			for (int i=0;i<n;i++)line.append(' ');
			line.append(text);
		}

		protected void printRight(String text) {
			// Pads so the text ends at column 80. For "ИТОГ" (4) followed by "=10.00" (6), 80 − 4
			// − 6 = 70 spaces.
			int n=Math.max(0, (getLineWidth(false)-line.length()-text.length()));
			for (int i=0;i<n;i++)line.append(' ');
			line.append(text);
		}

		protected void fill(char symbol) {
			// Drops the current line and emits one full-width row of the symbol.
			line.delete(0,line.length());
			for (int i=0;i<getLineWidth(false);i++)line.append(symbol);
			endLine();
		}

		

	}

	private class FiscalStream extends ConsoleStream implements PrinterFiscalStream {
		
		private String fd;
		private String fpd;
		private int number;
		private int type;
		private BigDecimal amount;
		private Currency currency;
		private PaymentType paymentType;
		private FiscalReceipt receipt;
		/**
		 * Null until openReceipt sets it to zero, so printGoods before openReceipt fails.
		 */
		private BigDecimal total;
		

		public FiscalStream(int type, BigDecimal amount, Currency currency,
				PaymentType paymentType, FiscalReceipt receipt) {
			this.type=type;
			this.amount=amount;
			this.currency=currency;
			this.paymentType=paymentType;
			this.receipt=receipt;
		}


		@Override
		public void printGoods() {
			int scale=currency.getDefaultFractionDigits();
			// Without a discount, price 10.5 and quantity 2 give p = 10.50 and t = 21.00. With 10%
			// off price 100 and quantity 3, p = 90.00, t = 300.00, d = 30.00 and t becomes 270.00.
			// An amount discount lowers p by its share per unit and t by the whole amount.
			for (SaleItem item:receipt.getItems()) {
				startLine(false);
				print(item.getName());
				endLine();
				startLine(false);
				BigDecimal d=null,p,t;
				if (item.getDiscount()==null) {
					p=item.getPrice().setScale(scale);
					t=item.getPrice().multiply(
							new BigDecimal(item.getQuantity()).setScale(3,
									RoundingMode.HALF_EVEN)).setScale(scale,
							RoundingMode.HALF_EVEN);
				} else if (item.getDiscount().getPercents()!=null) {
					// intValue drops any fraction of the percentage before it is applied.
					p=new BigDecimal(item.getPrice().doubleValue()*(100-item.getDiscount().getPercents().intValue())/100.0).setScale(scale,RoundingMode.HALF_EVEN);
					t=item.getPrice().multiply(new BigDecimal(item.getQuantity()).setScale(scale,RoundingMode.HALF_EVEN));
					d=new BigDecimal(t.doubleValue()*item.getDiscount().getPercents().intValue()/100.0).setScale(scale,RoundingMode.HALF_EVEN);
					t=t.subtract(d);
				} else {
					p=item.getPrice().setScale(scale).subtract(item.getDiscount().getAmount().divide(new BigDecimal(item.getQuantity()).setScale(3),RoundingMode.HALF_EVEN).setScale(scale, RoundingMode.HALF_EVEN));
					d=item.getDiscount().getAmount().setScale(scale, RoundingMode.HALF_EVEN);
					t=item.getPrice().multiply(
							new BigDecimal(item.getQuantity()).setScale(3,
									RoundingMode.HALF_EVEN)).setScale(scale,
							RoundingMode.HALF_EVEN).subtract(d);
				}
				total=total.add(t);
				printRight(String.format("%.3f X %s = %s", item.getQuantity(), p, t));
				endLine();
				if (item.getDiscount()!=null) {
					startLine(false);
					// A negative discount is labelled as a surcharge. A percentage discount shows
					// its percent, and an amount discount shows d.
					printRight(String.format("%s: %s",d.compareTo(BigDecimal.ZERO)<0?"Надбавка":"Скидка",item.getDiscount().getPercents()!=null?String.format("%d%%", item.getDiscount().getPercents()):d));
					endLine();
				}
				// Code 0 prints no tax line; codes 1 and 2 both print 0%. Any code without a case
				// prints "НДС " alone.
				if (item.getTaxCode()!=0) {
					startLine(false);
					print("НДС ");
					switch (item.getTaxCode()) {
					case 1: 
					case 2: print("0%"); break;
					case 3: print("10%"); break;
					case 4: print("18%"); break;
					}
					endLine();
				}
			}
		}
		

		@Override
		public void openReceipt() {
			// Pre-increment, so the first receipt after openShift is numbered 1.
			number=++receiptNumber;
			startLine(false);printCenter("ООО Рога и Копыта");		endLine();
			startLine(false);printCenter("Добро пожаловать");		endLine();
			startLine(false);print("ЗН ККТ "+getRegistryNumber());printRight("#1234");endLine();
			startLine(false);print("ИНН 7712122112");printRight(DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date()));endLine();
			startLine(false);printCenter("Кассовый чек/");print(type==0?"Приход":"Возврат прихода");
					endLine();
			// A currency with two fraction digits rescales amount to two places and starts total
			// at 0.00, matching the scale printGoods uses.
			int scale = currency.getDefaultFractionDigits();
			amount = amount.setScale(scale, RoundingMode.HALF_EVEN);
			total=BigDecimal.ZERO.setScale(scale);			
		}

		@Override
		public void closeReceipt() {
			// Writes a blank full-width line to separate the items from the totals.
			fill(' ');
			startLine(false);print("ИТОГ");printRight("="+total);endLine();
			switch (paymentType) {
			case cash:
				startLine(false);print("НАЛИЧНЫМИ:");printRight(amount.toString());endLine();
				if (type == 0) {
					// Change is amount minus total, e.g. 500.00 − 270.00 = 230.00. It is printed
					// for sales only, and a payment type other than cash or card prints no payment
					// line.
					startLine(false);print("СДАЧА:");printRight(amount.subtract(total).toString());endLine();
				}
				break;
			case card:
				startLine(false);print("ЭЛЕКТРОННЫМИ:");printRight(amount.toString());endLine();
				break;
			}
			startLine(false);
			// ФД is in 0..9999 and ФПД is in 0..999999999. Both are only printed;
			// getFiscalDocument and getFiscalSign return fixed strings instead.
			fd=Integer.toString(rnd.nextInt(10000));
			print("ФД: "+fd);
			fpd=Integer.toString(rnd.nextInt(1000000000));
			printRight("ФПД: "+fpd);
			endLine();
		}

		@Override
		public String getFiscalDocument() {
			return "1234123123123";
		}
		
		@Override
		public String getFiscalSign() {
			return "421340";
		}

		@Override
		public int getReceiptNumber() {
			// Returns the number this stream stored when its receipt was opened.
			return number;
		}
		
	}
}
