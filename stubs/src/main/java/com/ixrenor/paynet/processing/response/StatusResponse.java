// Stand-in for the payment gateway client library: the state of an order with its card and EMV data.
package com.ixrenor.paynet.processing.response;

import java.util.Date;

public class StatusResponse {

    private String status;
    private long   orderId;
    private String clientOrderId;
    private String errorMessage;
    private String errorCode;
    private String html;
    private String emvIssuerResponse;
    private String authResponseCode;
    private String authApprCode;
    private String rrn;
    private String receiptId;
    private String terminalId;
    private String lastFourDigits;
    private String cardHolderName;
    private String emvAppLabel_50;
    private byte[] emvTerminalAid_9F06;
    private byte[] emvTvr_95;
    private byte[] emvCid_9f27;
    private byte[] emvCvr_9F34;
    private byte[] emvAppCryptogram_9f26;
    private Byte   emvPanSequence_5f34;
    private Date   readerProcessingDate;
    private Date   paynetProcessingDate;
    private Date   acquirerProcessingDate;

    public String getStatus() { return status; }

    /**
     * A known state is kept as the TransactionStatus constant itself.
     */
    public void setStatus(String aStatus) { status = aStatus == null ? null : aStatus.intern(); }

    public long getOrderId() { return orderId; }
    public void setOrderId(long aOrderId) { orderId = aOrderId; }
    public String getClientOrderId() { return clientOrderId; }
    public void setClientOrderId(String aClientOrderId) { clientOrderId = aClientOrderId; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String aErrorMessage) { errorMessage = aErrorMessage; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String aErrorCode) { errorCode = aErrorCode; }
    public String getHtml() { return html; }
    public void setHtml(String aHtml) { html = aHtml; }
    public String getEmvIssuerResponse() { return emvIssuerResponse; }
    public void setEmvIssuerResponse(String aEmvIssuerResponse) { emvIssuerResponse = aEmvIssuerResponse; }
    public String getAuthResponseCode() { return authResponseCode; }
    public void setAuthResponseCode(String aAuthResponseCode) { authResponseCode = aAuthResponseCode; }
    public String getAuthApprCode() { return authApprCode; }
    public void setAuthApprCode(String aAuthApprCode) { authApprCode = aAuthApprCode; }
    public String getRrn() { return rrn; }
    public void setRrn(String aRrn) { rrn = aRrn; }
    public String getReceiptId() { return receiptId; }
    public void setReceiptId(String aReceiptId) { receiptId = aReceiptId; }
    public String getTerminalId() { return terminalId; }
    public void setTerminalId(String aTerminalId) { terminalId = aTerminalId; }
    public String getLastFourDigits() { return lastFourDigits; }
    public void setLastFourDigits(String aLastFourDigits) { lastFourDigits = aLastFourDigits; }
    public String getCardHolderName() { return cardHolderName; }
    public void setCardHolderName(String aCardHolderName) { cardHolderName = aCardHolderName; }
    public String getEmvAppLabel_50() { return emvAppLabel_50; }
    public void setEmvAppLabel_50(String aEmvAppLabel) { emvAppLabel_50 = aEmvAppLabel; }
    public byte[] getEmvTerminalAid_9F06() { return emvTerminalAid_9F06; }
    public void setEmvTerminalAid_9F06(byte[] aValue) { emvTerminalAid_9F06 = aValue; }
    public byte[] getEmvTvr_95() { return emvTvr_95; }
    public void setEmvTvr_95(byte[] aValue) { emvTvr_95 = aValue; }
    public byte[] getEmvCid_9f27() { return emvCid_9f27; }
    public void setEmvCid_9f27(byte[] aValue) { emvCid_9f27 = aValue; }
    public byte[] getEmvCvr_9F34() { return emvCvr_9F34; }
    public void setEmvCvr_9F34(byte[] aValue) { emvCvr_9F34 = aValue; }
    public byte[] getEmvAppCryptogram_9f26() { return emvAppCryptogram_9f26; }
    public void setEmvAppCryptogram_9f26(byte[] aValue) { emvAppCryptogram_9f26 = aValue; }
    public Byte getEmvPanSequence_5f34() { return emvPanSequence_5f34; }
    public void setEmvPanSequence_5f34(Byte aValue) { emvPanSequence_5f34 = aValue; }
    public Date getReaderProcessingDate() { return readerProcessingDate; }
    public void setReaderProcessingDate(Date aDate) { readerProcessingDate = aDate; }
    public Date getPaynetProcessingDate() { return paynetProcessingDate; }
    public void setPaynetProcessingDate(Date aDate) { paynetProcessingDate = aDate; }
    public Date getAcquirerProcessingDate() { return acquirerProcessingDate; }
    public void setAcquirerProcessingDate(Date aDate) { acquirerProcessingDate = aDate; }
}
