package net.garvetra.tso.hw.acquiring;

import java.util.Map;

public interface AcquringListener {
    /** 
     * Request cancels prematurely with error condition identified. 
     */
    void initializationError(String what);

    /**
     * Transaction authorized, and a confirmation slip will be printed if present. 
     * @param fieldData Slip field values
     * @param slipText  Confirmation text (for printing)
     */
    void transactionAccepted(Map<SlipField, String> fieldData, String invoiceNumber, String slipText);
    
    /**
     * Request cancels prematurely as requested by terminal.
     */
    void transactionDeclined(Map<SlipField, String> fields);
    void cardError(String msgType);

    /**
     * Display canned message on terminal, usually while processing.
     */
    void displayMessage(CardMessageType message);

    /**
     * Called when a transaction ends without any result code from the terminal.
     */
    void processingError();

	/**
	 * Free-text status reported by the terminal, as opposed to a canned CardMessageType.
	 */
	void displayMessageString(String string);
}
