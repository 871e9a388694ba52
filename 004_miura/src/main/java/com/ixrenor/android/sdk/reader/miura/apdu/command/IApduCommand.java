package com.ixrenor.android.sdk.reader.miura.apdu.command;

/**
 * A command for the reader.
 */
public interface IApduCommand {

    /**
     * The bytes written to the reader as they are: for APDU commands the whole frame (NAD, PCB,
     * LEN, APDU, LRC); null for a command that is never sent.
     */
    byte[] getBuffer();
}
