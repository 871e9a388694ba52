package com.ixrenor.android.sdk.receipt;

import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.paynet.processing.response.AsyncResponse;
import com.ixrenor.paynet.processing.response.StatusResponse;

import java.math.BigDecimal;

/**
 * Submits sales, pre-authorizations and EMV advice to the server. Each call returns an
 * AsyncResponse whose outcome is read later through getStatus. Failures surface as
 * ReceiptException.
 */
public interface IReceiptService {

	AsyncResponse makeSale(CardReaderInfo aReaderType, BigDecimal aAmount, String aCurrency, String aOrderId, String aIncrement, String aEmail, String aPhone, String aUserName, String aUserAddress, boolean aIsCash) throws ReceiptException;

	/**
	 * The overloads differ only in adding a PIN, then a card value; makeCashSale takes no reader
	 * at all.
	 */
	AsyncResponse makeSale(CardReaderInfo aReaderType, BigDecimal aAmount, String aCurrency, String aOrderId, String aIncrement, String aEmail, String aPhone, String aUserName, String aUserAddress, String aPin, boolean aIsCash) throws ReceiptException;

	AsyncResponse makeSale(CardReaderInfo aReaderType, BigDecimal aAmount, String aCurrency, String aOrderId, String aIncrement, String aEmail, String aPhone, String aUserName, String aUserAddress, String aCard, String aPin, boolean aIsCash) throws ReceiptException;

	AsyncResponse makeCashSale(BigDecimal aAmount, String aCurrency, String aOrderId, String aIncrement, String aEmail, String aPhone) throws ReceiptException;

	AsyncResponse makePreAuth(CardReaderInfo aReaderType, BigDecimal aAmount, String aCurrency, String aOrderId, String aIncrement, String aEmail, String aPhone, String aUserName, String aUserAddress, String aCard, String aPin, boolean aIsCash) throws ReceiptException;

	AsyncResponse makeEmvAdvice(CardEmvAdvice aAdvice) throws ReceiptException;

	StatusResponse getStatus(AsyncResponse aResponse) throws ReceiptException;

}
