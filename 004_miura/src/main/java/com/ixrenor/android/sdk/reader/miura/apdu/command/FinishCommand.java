package com.ixrenor.android.sdk.reader.miura.apdu.command;

/**
 * Marks the end of a transaction in the command queue; it is never sent.
 */
public class FinishCommand implements IApduCommand {

    @Override
    public byte[] getBuffer() {
        return null;
    }

    @Override
    public String toString() {
        return "FinishCommand";
    }
}
