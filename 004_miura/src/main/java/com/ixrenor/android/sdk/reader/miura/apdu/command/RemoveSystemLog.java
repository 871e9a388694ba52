/*
 * Sends the fixed header D1 E1 01 00 and passes no data of its own.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

/**
 * Clears the reader's system log.
 */
public class RemoveSystemLog extends AbstractApduCommand {

    public RemoveSystemLog() {
        super(0xD1, 0xE1, 0x01, 0x00);
    }

    @Override
    public String toString() {
        return "RemoveSystemLog";
    }
}
