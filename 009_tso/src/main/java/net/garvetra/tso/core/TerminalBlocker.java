/*
 * Contract for a set of block reasons: each reason is added or removed on its own, and
 * hasReasonsToBlock reports whether any remain.
 */
package net.garvetra.tso.core;

public interface TerminalBlocker {
    enum BlockReason {
        KKMNotReady, incorrectDeviceCode, notPaidInvoices, coffeMachineError, UnknownError, notReadyToWork
    }

    void addBlockReason(BlockReason reason);

    void removeBlockReason(BlockReason reason);

    boolean hasReasonsToBlock();

}
