/*
 * Printer contract: print an amount's receipt or close a period; both may throw.
 */
package com.ixrenor.android.sdk.printer;

import java.math.BigDecimal;

public interface IPrinterManager {

	void printReceipt(BigDecimal aAmount, String aCurrency, String aInvoice) throws Exception;

	void closePeriod() throws Exception;
}
