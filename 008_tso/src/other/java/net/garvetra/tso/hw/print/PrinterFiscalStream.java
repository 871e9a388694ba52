/*
 * Adds receipt open/close, goods printing, and the fiscal results of the printed document to a
 * printer stream.
 */
package net.garvetra.tso.hw.print;

public interface PrinterFiscalStream extends PrinterStream {
	String getFiscalDocument();
	String getFiscalSign();
	int getReceiptNumber();
	
	void openReceipt();
	void closeReceipt();
	void printGoods();
}
