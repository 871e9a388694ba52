/*
 * Declares the start and stop hooks a module implements; startModule may throw
 * ConfigurationException, and getBlockReason defaults to UnknownError.
 */
package net.garvetra.tso;

import net.garvetra.tso.core.StopperModule;
import net.garvetra.tso.core.TerminalBlocker;

@StopperModule(isStopper=true)
public interface AppModule {
    void preStartModule();
    void startModule() throws ConfigurationException;
    void stopModule();

    default TerminalBlocker.BlockReason getBlockReason() {
        return TerminalBlocker.BlockReason.UnknownError;
    }

}
