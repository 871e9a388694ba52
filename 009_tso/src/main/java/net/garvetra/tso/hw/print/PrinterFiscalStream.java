package net.garvetra.tso.hw.print;

/** OutputStream for fiscal printers, where sale items, amounts etc. are printed by the ECR.
 * Used by {@link FiscalPrinter#openFiscalDocument}.
 * Call {@link #openReceipt()} first, then {@link #printGoods()}, then {@link #closeReceipt()}. */
public interface PrinterFiscalStream extends PrinterStream {

	/** Fiscal document (assigned by printer) */
	public String getFiscalDocument();
	/** Fiscal sign (assigned by printer) */
	public String getFiscalSign();
	/** Receipt number (assigned by printer) */
	public int getReceiptNumber();

	/** Starts fiscal receipt */
	public void openReceipt();
	/** Closes current fiscal receipt */
	public void closeReceipt();
	/** Sends all sale items and amounts added to this receipt as fiscal records to the printer */
	public void printGoods();

	/** Receipt header (the part of the fiscal document that was not printed by the ECR) */
	public default String getReceiptHeader() { return null; }
	/** Receipt footer (the part of the fiscal document that was not printed by the ECR) */
	public default String getReceiptFooter() { return null; }

}
