/*
 * Declares the receipt operations a client uses. Card sales, a cash sale, a pre-authorisation and
 * an EMV advice each return an AsyncResponse, and getStatus takes such a response to fetch a
 * StatusResponse. Every method may throw ReceiptException.
 */
package com.ixrenor.android.sdk.receipt;

import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.paynet.processing.response.AsyncResponse;
import com.ixrenor.paynet.processing.response.StatusResponse;

import java.math.BigDecimal;

public interface IReceiptService {

	/**
	 * Card details arrive as separate strings for CVV2, number, year and month, and aFallbackMode
	 * comes with every card operation.
	 */
	AsyncResponse makeSale(CardReaderInfo aCardReader, BigDecimal aAmount, String aDescription, String aEmail, String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone, boolean aFallbackMode) throws ReceiptException;

	/**
	 * The overloads differ only in adding a currency, then an invoice number; makeCashSale takes no reader
	 * at all.
	 */
	AsyncResponse makeSale(CardReaderInfo aCardReader, BigDecimal aAmount, String aDescription, String aEmail, String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone, String aCurrency, boolean aFallbackMode) throws ReceiptException;

	AsyncResponse makeSale(CardReaderInfo aCardReader, BigDecimal aAmount, String aDescription, String aEmail, String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone, String aCurrency, String aInvoiceNo, boolean aFallbackMode) throws ReceiptException;

	AsyncResponse makeCashSale(BigDecimal aAmount, String aDescription, String aEmail, String aPhone, String aCurrency, String aInvoiceNo) throws ReceiptException;

	/**
	 * Takes the same parameters as the fullest makeSale overload.
	 */
	AsyncResponse makePreAuth(CardReaderInfo aCardReader, BigDecimal aAmount, String aDescription, String aEmail, String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone, String aCurrency, String aInvoiceNo, boolean aFallbackMode) throws ReceiptException;

	AsyncResponse makeEmvAdvice(CardEmvAdvice aAdvice) throws ReceiptException;

	/**
	 * Needs an AsyncResponse returned by one of the calls above, so it runs after them.
	 */
	StatusResponse getStatus(AsyncResponse aResponse) throws ReceiptException;

}
