package net.garvetra.tso.hw.acquiring;

import java.math.BigDecimal;
import java.util.Currency;

import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

public interface PosTerminal extends ConfigurableDevice, PeripheralDevice {
    /**
     * Must succeed before sessions or settlement are started.
     */
    void open() throws DeviceNotFoundException, AcquiringException;
    
    /**
     * Shows the specified amount on the pos device and initiates reading process on pos pad.
     * 
     * @param amount    Amount of money to pay
     */
    void startSaleSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException;

    /**
     * Refunds a part or the whole of an earlier sale found by its RRN.
     */
    default void startRefundSession(AcquringListener listener, String rrn, String invoiceId, Currency currency,
            BigDecimal amount, BigDecimal originalAmount) throws AcquiringException {
        throw new AcquiringException("Not supported");
    }

    /**
     * Reverses the last transaction of the terminal.
     */
    default void startAutoreversalSession(AcquringListener listener, Currency currency, String invoiceId)
            throws AcquiringException {
        throw new AcquiringException("Not supported");
    }

    /**
     * Blocks the amount on the card, to be confirmed later.
     */
    default void startPreAuthSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId)
            throws AcquiringException {
        throw new AcquiringException("Not supported");
    }

    /**
     * Completes an earlier pre-authorization with the final amount.
     */
    default void startPreAuthConfirmSession(AcquringListener listener, String rrn, String preAuthCode, String invoiceId,
            Currency currency, BigDecimal amount) throws AcquiringException {
        throw new AcquiringException("Not supported");
    }
    
    /**
     * Immediately stops current transaction.
     */
    void stopSession();
    
    /**
     * Closes device in such a way that it can be connected to another PC
     */
    void close();
    
    /**
     * Send settlement request to pos, cancelling all current transactions. 
     */
    void doSettlement() throws AcquiringException;
    
    /**
     * Check if settlement is required immediately now.
     * 
     * @return true if settlement procedure is required now.
     */
    boolean isSettlementRequired();
    
    /**
     * Implementations that cannot abort a running session return false. Callers should check this
     * before relying on stopSession.
     */
    default boolean canCancelSession() { return true; }
    
    /**
     * Service identifiers this terminal may be used for.
     */
    String[] getAllowedServiceSlugs();
}
