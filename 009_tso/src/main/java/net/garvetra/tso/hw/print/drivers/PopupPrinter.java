/*
 * Renders receipts into an in-memory image and shows them in a popup window in place of a physical
 * printer. openDocument hands out an ImageStream, callers draw text, barcodes and QR codes into
 * it, and printDocument passes the finished image to a shared ReceiptPopup on the Swing event
 * thread. The stream grows its image downward as content arrives and crops it on closeDocument.
 * Text is drawn line by line: startLine clears the buffer, print appends to it, and endLine draws
 * it.
 */
package net.garvetra.tso.hw.print.drivers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;
import net.garvetra.tso.ui.screens.dialogs.ReceiptPopup;

/**
 * Драйвер, выводящий чек не на реальное устройство, а всплывающим окном
 * {@link ReceiptPopup}.<br>
 * Начертания шрифта (курсив, жирный, подчеркивание) и вывод изображений
 * не поддерживаются.
 * 
 *
 */
public class PopupPrinter implements PrintDriver, ConfigurableDevice {

	/**
	 * The XML printer settings are accepted but not read, so every instance behaves the same.
	 */
	@SuppressWarnings("unused")
	public PopupPrinter(XmlPrinter xml) {
		
	}
	
	@Override
	public PrinterResolution getResolution() {
		return PrinterResolution.HIGH;
	}

	/**
	 * Панель с настройками. Здесь просто сообщение что пока нет настроек
	 * 
	 */
	
	@Override
	public DeviceConfigPanel getConfigPanel() {
		DeviceConfigPanel panel = new DeviceConfigPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;
			@Override
			public void saveChanges(Object config) {
				// Ничего
			}
			@Override
			public void applyDetectedSettings(Object config) {
				// Ничего
			}
		};
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		panel.add(new JLabel(Configurator.getString("captions.no_settings_for_driver"), 
						SwingConstants.CENTER), BorderLayout.CENTER); //$NON-NLS-1$
		return panel;
	}

	@Override
	public String getModelName() {
		return null;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		
	}

	@Override
	public void close() {
		
	}

	@Override
	public void openCashBox() {
		
	}

	/**
	 * Возвращает {@link ImageStream}, для вывода документа
	 * 
	 * @return {@link PrinterStream}
	 */
	@Override
	public PrinterStream openDocument() {
		// Each document gets a fresh stream with a 12-point font (18 for big lines) and a
		// 350-pixel-wide image.
		return new ImageStream(12, 350);
	}

	/**
	 * Kept only by uploadImage and clearUploadedImages; nothing in this class draws these images.
	 */
	private List<BufferedImage> images = new ArrayList<>();
	private ReceiptPopup popup;
	private ReceiptPopup.ReceiptsModel model;

	
	/**
	 * Вызывает блокирующее {@link SwingUtilities#invokeAndWait(Runnable)}
	 * для отображения окна печати. Если окно печати еще не создано
	 * или не загружена модель окна печати, все это либо создается,
	 * либо загружается.
	 * 
	 */
	@Override
	public void printDocument(PrinterStream stream) throws PrintException {
		// Locking on the driver keeps concurrent callers from each creating their own popup or
		// looking up the model twice.
		synchronized (this) {
			if (popup == null) {
				popup = new ReceiptPopup();
			}
			if (model == null) {
				model = (ReceiptPopup.ReceiptsModel) MainFrame.findModel("receipts.list"); //$NON-NLS-1$
			}
		}
		
		try {
			// Blocks the calling thread until the popup has been shown on the event thread. The
			// cast requires a stream obtained from openDocument.
			SwingUtilities.invokeAndWait(() -> 
				{ popup.showReceipt(((ImageStream) stream).receipt); }
			);
		} catch (InvocationTargetException e) {
			// A failure inside showReceipt is logged and not rethrown, so the caller sees the
			// print as successful.
			Main.logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still notice the interruption.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public PrinterStatus getStatus() { 
		return PrinterStatus.ok;
	}

	@Override
	public boolean supportsPreloadedImages() {
		return true;
	}

	@Override
	public void clearUploadedImages() throws IOException {
		images.clear();
	}

	@Override
	public int uploadImage(BufferedImage image)
			throws IllegalArgumentException, UnsupportedOperationException,
			IOException {
		images.add(image);
		// The returned index is the list size after adding, so the first image gets 1.
		return images.size();
	}

	@Override
	public boolean hasCutter() {
		return true;
	}
	
	
	/**
	 * Holds the growing receipt image and a write position that always points just below the last
	 * drawn item.
	 */
	public static class ImageStream implements PrinterStream {

		private Font font;
		private Font bigFont;
		private BufferedImage receipt;
		private int position;
		private int fontSize;
		private boolean big;
		private StringBuilder line;
		
		/**
		 * A 10-pixel margin at top and bottom and 5 pixels at each side, so the printable width of
		 * a 350-pixel image is 340.
		 */
		private Insets insets = new Insets(10, 5, 10, 5);
		
		public ImageStream(int fontSize, int imageWidth) {
			this.fontSize = fontSize;
			font = new Font("Monospaced", Font.PLAIN, fontSize); //$NON-NLS-1$
			bigFont = new Font("Monospaced", Font.PLAIN, (int) (fontSize * 1.5)); //$NON-NLS-1$
			// Starts 100 pixels tall and is resized as content is added. The fill below is needed
			// because a new image starts out black.
			receipt = new BufferedImage(imageWidth, 100, BufferedImage.TYPE_3BYTE_BGR);
			Graphics g = receipt.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, receipt.getWidth(), receipt.getHeight());
			g.dispose();
			position = insets.top;
			line = new StringBuilder();
		}
		
		
		public BufferedImage getReceipt() {
			return receipt;
		}

		private int getReceiptWidth() {
			return receipt.getWidth() - insets.left - insets.right;
		}
		
		/**
		 * Выводит штрихкод Code-128, сформированный {@link PrintManager},
		 * по центру чека.
		 * 
		 */
		@Override
		public void printBarcode(String data, int height) {
			// Null or empty data is replaced by a single space so that barcode generation always
			// gets some input.
			if (data == null || data.isEmpty()) {
				data = " "; //$NON-NLS-1$
			}
			// Only the first row of the returned bit matrix is used. It is stretched vertically
			// into the whole barcode.
			byte[][] code = PrintManager.createCode128(data, getReceiptWidth(), 10);
			byte[] line = code[0];
			// Each byte gives 8 pixel columns and height is scaled tenfold: 20 bytes at height 5
			// give a 160×50 image.
			BufferedImage barcode = new BufferedImage(line.length * 8, height * 10, BufferedImage.TYPE_INT_RGB);
			Graphics g = barcode.getGraphics();
			for (int x = 0; x < barcode.getWidth();) {
				for (int i = 7; i >= 0; i--) {
					// Bits are read most significant first, and a set bit becomes a black column.
					Color c = (line[x / 8] & (1 << i)) != 0? Color.black : Color.white;
					g.setColor(c);
					g.drawLine(x, 0, x, barcode.getHeight());
					x++;
				}
			}
			g.dispose();
			
			if (receipt.getHeight() < position + barcode.getHeight()) {
				// Grows by the barcode height plus 100 spare pixels, so that several following
				// lines fit without another resize.
				resizeReceipt(receipt.getHeight() + barcode.getHeight() + 100);
			}
			g = receipt.getGraphics();
			g.drawImage(barcode, 
					(receipt.getWidth() - barcode.getWidth()) / 2, position, null);
			position += barcode.getHeight() + 1;
			g.dispose();
		}

		@Override
		public void printQRCode(String data) {
			// The QR target size is a third of the printable width: 340 / 3 = 113 pixels.
			int size = getReceiptWidth() / 3;
			byte[][] qr = PrintManager.createQRCode(data, size, size);
			// One pixel row per matrix row and 8 pixels per byte, so the image width is always a
			// multiple of 8.
			BufferedImage qrCode = new BufferedImage(qr[0].length * 8, qr.length,
					BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < qrCode.getHeight(); y++) {
				int x = 0;
				byte[] line = qr[y];
				while (x < qrCode.getWidth()) {
					for (int i = 7; i >= 0; i--) {
						int c = ((line[x / 8] & (1 << i)) != 0)?
								0 : 0xffffff;
						qrCode.setRGB(x, y, c);
						x++;
					}
				}
			}
			
			if (receipt.getHeight() < position + qrCode.getHeight()) {
				resizeReceipt(receipt.getHeight() + qrCode.getHeight() + 100);
			}
			Graphics g = receipt.getGraphics();
			g.drawImage(qrCode, 
					(receipt.getWidth() - qrCode.getWidth()) / 2, position, null);
			position += qrCode.getHeight() + 1;
			g.dispose();
		}

		@Override
		public void turnItalic(boolean on) {
			
		}

		@Override
		public void turnBold(boolean on) {
			
		}

		@Override
		public void turnUnderline(boolean on) {
			
		}

		@Override
		public void openCashBox() {
			
		}

		@Override
		public void printPreloadedImage(int index, int width) {
			
		}

		@Override
		public void printImage(BufferedImage image) {
			
		}

		@Override
		public void print(String text) {
			line.append(text);
		}

		@Override
		public void closeDocument() {
			// Shrinks the image to the content plus the bottom margin. The copy in resizeReceipt
			// clips whatever lies below the new height.
			if (position + insets.bottom < receipt.getHeight()) {
				resizeReceipt(position + insets.bottom);
			}
		}
		
		@Override
		public int getLineWidth(boolean big) {
			Graphics g = receipt.getGraphics();
			g.setFont(big? bigFont : font);
			int n = (int) g.getFontMetrics().getStringBounds("A", g).getWidth(); //$NON-NLS-1$
			g.dispose();
			// The number of characters per line depends on the width of "A" in the monospaced
			// font: if "A" were 7 pixels wide, 340 / 7 gives 48 characters.
			return getReceiptWidth() / n;
		}

		@Override
		public void startLine(boolean big) {
			// Remembers the size for endLine and discards any text left over from the previous
			// line.
			this.big = big;
			if (line.length() > 0) {
				line.delete(0, line.length());
			}
		}

		@Override
		public void endLine() {
			Graphics g = receipt.getGraphics();
			Font f = big? bigFont : font;
			String l = line.toString();
			int textHeight = (int) g.getFontMetrics(f).getStringBounds(l, g).getHeight();
			
			// Проверка, достаточно ли места под строку
			if (receipt.getHeight() < position + textHeight) {
				g.dispose();
				expandReceipt();
				g = receipt.getGraphics();
			}
			
			g.setFont(f);
			g.setColor(Color.BLACK);
			// drawString takes the baseline, so the ascent is added to place the top of the text
			// at the current position.
			g.drawString(l, insets.left, position + g.getFontMetrics().getAscent());
			position += textHeight + (big? 4 : 2);
			g.dispose();
		}
		
		/**
		 * Copies the old image to the top of a white image of the new height and keeps the same
		 * pixel type; it can also shrink the image.
		 */
		private void resizeReceipt(int newHeight) {
			BufferedImage newImage = new BufferedImage(receipt.getWidth(), 
					newHeight, receipt.getType());
			Graphics g = newImage.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
			g.drawImage(receipt, 0, 0, receipt.getWidth(), receipt.getHeight(), 
					0, 0,receipt.getWidth(), receipt.getHeight(), null);
			g.dispose();
			receipt = newImage;
		}
		
		private void expandReceipt() {
			resizeReceipt(receipt.getHeight() + 100);
		}
	}
}
