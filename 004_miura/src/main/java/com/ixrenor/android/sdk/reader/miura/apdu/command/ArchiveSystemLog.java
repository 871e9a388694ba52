package com.ixrenor.android.sdk.reader.miura.apdu.command;

/**
 * Makes the reader write its system log to the file mpi.log.
 */
public class ArchiveSystemLog extends AbstractApduCommand {

    public ArchiveSystemLog() {
        super(0xD1, 0xE1, 0x00, 0x00);
    }

    @Override
    public String toString() {
        return "ArchiveSystemLog";
    }
}
