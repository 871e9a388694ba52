package net.garvetra.tso.hw.print;

import java.awt.image.BufferedImage;

public interface PrinterStream {
	void printBarcode(final String barcode, int type);
	void printQRCode(final String data);
	void turnBold(boolean bold);
	void turnItalic(boolean bold);
	void turnUnderline(boolean bold);
	void print(String words);
	void closeDocument();
	int getLineWidth(boolean extendedFont); // symbols count per line, for normal or double size font
	void startLine(boolean doubleSize);
	void endLine();
	void printPreloadedImage(int offset, int dpi);
	void printImage(BufferedImage img);
	void openCashBox();
}
