/*
 * Print driver with no hardware: it draws each receipt into an image and shows that image in a
 * popup window. openDocument hands out an ImageStream. The caller writes text lines, barcodes and
 * QR codes into it, and the image grows downward as content arrives. closeDocument trims the image
 * to its content, and printDocument then shows it on the Swing event thread. Status is always ok,
 * and open, close and the cash box do nothing.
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

public class PopupPrinter implements PrintDriver, ConfigurableDevice {

	/**
	 * uploadImage returns the list size after adding, so the first image gets index 1.
	 * clearUploadedImages resets the numbering.
	 */
	private List<BufferedImage> images = new ArrayList<BufferedImage>();
	private ReceiptPopup popup;
	private ReceiptPopup.ReceiptsModel model;
	
	public PopupPrinter(XmlPrinter xml) {
		
	}
	
	@Override
	public PrinterResolution getResolution() {
		return PrinterResolution.HIGH;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		
		DeviceConfigPanel panel = new DeviceConfigPanel(new BorderLayout()) {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void saveChanges(Object config) {
				
			}
			
			@Override
			public void applyDetectedSettings(Object config) {
				
			}
		};
				
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		panel.add(new JLabel(Configurator.getString("captions.no_settings_for_driver"), SwingConstants.CENTER), BorderLayout.CENTER);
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

	@Override
	public PrinterStream openDocument() {
		// Uses a 12-point font on an image 350 px wide.
		return new ImageStream(12, 350);
	}

	@Override
	public void printDocument(final PrinterStream stream) throws PrintException {
		
		// Creates the popup lazily under the lock, so two threads printing at once do not each
		// create one.
		synchronized (this) {
			if(popup == null) {
				this.popup = new ReceiptPopup();
			}
			
			if(model == null) {
				
				model = (ReceiptPopup.ReceiptsModel) MainFrame.findModel("receipts.list");
			}
		}
		
		try {
			// Blocks until the popup shows the receipt. The stream must come from openDocument;
			// any other PrinterStream fails the cast inside run, and that failure arrives here as
			// an InvocationTargetException that is logged.
			SwingUtilities.invokeAndWait(new Runnable() {
				
				@Override
				public void run() {
					popup.showReceipt(((ImageStream)stream).getReceipt());
				}
			});
		} catch (InvocationTargetException e) {
			Main.logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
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
	public int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException {
		images.add(image);
		return images.size();
	}

	@Override
	public boolean hasCutter() {
		return true;
	}
	
	public static class ImageStream implements PrinterStream {
		private Font font;
		private Font bigFont;
		private BufferedImage receipt;
		private int position;
		private int fontSize;
		private boolean big;
		private StringBuilder line;
		/**
		 * Margins in pixels: 10 at the top and bottom, 5 on the left and right. A 350 px image
		 * therefore leaves 340 px for content.
		 */
		private Insets insets = new Insets(10, 5, 10 , 5);
		
		public ImageStream(int fontSize, int imageWidth) {
			this.fontSize = fontSize;
			font = new Font("Monospaced", Font.PLAIN, fontSize);
			// The big font is 1.5 times the base size, truncated, so 12 gives 18.
			bigFont = new Font("Monospaced", Font.PLAIN, (int)(fontSize * 1.5));
			
			// Starts at 100 px high on a white background; the print methods enlarge it as needed.
			this.receipt = new BufferedImage(imageWidth, 100, BufferedImage.TYPE_3BYTE_BGR);
			Graphics g = this.receipt.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, this.receipt.getWidth(), this.receipt.getHeight());
			g.dispose();
			
			// position is the y coordinate where the next content starts.
			position = insets.top;
			line = new StringBuilder();
		}
		
		public BufferedImage getReceipt() {
			return receipt;
		}
		
		private int getReceiptWidth() {
			return receipt.getWidth() - insets.left - insets.right;
		}
		
		@Override
		public void printBarcode(String data, int height) {
			if(data == null || data.isEmpty()) {
				data = " ";
			}
			
			// Only the first row of the result is used. It is read as packed bits, most
			// significant bit first, with one bit per pixel column.
			byte[][] code = PrintManager.createCode128(data, getReceiptWidth(), 10);
			
			byte[] line = code[0];
			
			// Each byte covers 8 px of width, and the height is scaled by ten, so a height of 5
			// gives 50 px.
			BufferedImage barcode = new BufferedImage(line.length * 8, height * 10, BufferedImage.TYPE_INT_RGB);
			Graphics g = barcode.getGraphics();
			int x = 0;
			// The width is a whole number of bytes, so the inner loop always ends exactly at the
			// image edge.
			while(x < barcode.getWidth()) {
				for(int i = 7; i >= 0; i--) {
					Color c = (line[x / 8] & (1 << i)) != 0 ?  Color.black : Color.white;
					g.setColor(c);
					g.drawLine(x, 0, x, barcode.getHeight());
					x++;
				}
			}
			
			g.dispose();
			// If the barcode would pass the bottom edge, the image grows by the barcode height
			// plus 100 px of slack.
			if(receipt.getHeight() < position + barcode.getHeight()) {
				resizeReceipt(receipt.getHeight() + barcode.getHeight() + 100);
			}
			g = receipt.getGraphics();
			// Centered horizontally at the current position, followed by a 1 px gap.
			g.drawImage(barcode, (receipt.getWidth() - barcode.getWidth()) / 2, position, null);
			position += barcode.getHeight() + 1;
			
			g.dispose();
			
		}
		
		@Override
		public void printQRCode(String data) {
			// Targets one third of the content width: with 340 px that is 113.
			int size = getReceiptWidth() / 3;
			byte[][] qr = PrintManager.createQRCode(data, size, size);
			// One pixel row for each code row and 8 px for each byte, so each bit becomes a single
			// pixel.
			BufferedImage qrCode = new BufferedImage(qr[0].length * 8, qr.length, BufferedImage.TYPE_INT_RGB);
			for(int y = 0; y < qrCode.getHeight(); y++) {
				int x = 0;
				byte b[] = qr[y];
				while(x < qrCode.getWidth()) {
					for(int i = 7; i >= 0; i--) {
						// A set bit is drawn black and a clear bit white.
						int c = (b[x / 8] & (1 << i)) != 0 ? 0 : 0xffffff;
						qrCode.setRGB(x, y, c);
						x++;
					}
				}
			}
						
			if(receipt.getHeight() < position + qrCode.getHeight()) {
				resizeReceipt(receipt.getHeight() + qrCode.getHeight() + 100);
			}
			Graphics g = receipt.getGraphics();
			g.drawImage(qrCode, (receipt.getWidth() - qrCode.getWidth()) / 2, position, null);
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
		public void print(String text) {
			// Only buffers text; nothing is drawn until endLine.
			line.append(text);
		}
		
		@Override
		public void closeDocument() {
			// Only shrinks the image: it cuts it to the last content plus the bottom margin.
			if(position + insets.bottom < receipt.getHeight()) {
				resizeReceipt(position + insets.bottom);
			}
		}
		
		@Override
		public void printPreloadedImage(int index, int width) {
		}

		@Override
		public int getLineWidth(boolean big) {
			// The column count is the content width divided by the width of "A" in the monospaced
			// font. If "A" were 7 px wide, the result would be 340 / 7 = 48.
			Graphics g = receipt.getGraphics();
			g.setFont(big ? bigFont : font);
			int n = (int) g.getFontMetrics().getStringBounds("A", g).getWidth();
			g.dispose();
			return getReceiptWidth() / n; 
		}
		
		@Override
		public void startLine(boolean big) {
			// Records the font size for this line and discards any text buffered since the last
			// endLine.
			this.big = big;
			if(line.length() > 0) {
				line.delete(0, line.length());
			}
		}

		@Override
		public void endLine() {
			Graphics g = receipt.getGraphics();
			Font f = big ? bigFont : font;
			
			String l = line.toString();
			// The line height comes from the string bounds in the chosen font, measured before the
			// font is set on g.
			int textHeight = (int) g.getFontMetrics(f).getStringBounds(l, g).getHeight();
			if(receipt.getHeight() < position + textHeight) {
				g.dispose();
				// Grows the image by a fixed 100 px when the line would pass the bottom edge.
				expandReceipt();
				g = receipt.getGraphics();
			}
			g.setFont(f);
			g.setColor(Color.BLACK);
			// drawString takes the baseline, so the ascent is added to put the top of the text at
			// position.
			g.drawString(l, insets.left, position + g.getFontMetrics().getAscent());
			// Adds 2 px between normal lines and 4 px after big ones.
			position += textHeight + (big ? 4 : 2);
			g.dispose();
		}
		
		/**
		 * Copies the old image to the top left of a new white image. A smaller height crops the
		 * bottom, which is how closeDocument trims.
		 */
		private void resizeReceipt(int newHeight) {
			BufferedImage newImage = new BufferedImage(receipt.getWidth(), 
					newHeight, receipt.getType());
			Graphics g = newImage.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
			g.drawImage(receipt, 0, 0, receipt.getWidth(), receipt.getHeight(),
					0, 0, receipt.getWidth(), receipt.getHeight(),
					null);
			g.dispose();
			this.receipt = newImage;
			
		}
		
		private void expandReceipt() {
			resizeReceipt(receipt.getHeight() + 100);
		}

		@Override
		public void printImage(BufferedImage image) {
			
		}
	}

}
