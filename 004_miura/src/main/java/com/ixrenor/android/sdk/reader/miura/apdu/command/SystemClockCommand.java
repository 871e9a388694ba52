package com.ixrenor.android.sdk.reader.miura.apdu.command;

/**
 * Asks for the reader's clock; the answer is E1 { 9A date, 9F21 time }. SetSystemClockCommand sets
 * it.
 */
public class SystemClockCommand extends AbstractApduCommand {

    public SystemClockCommand() {
        super(0xD0, 0x10, 0x01, 0x00);
    }

    @Override
    public String toString() {
        return "SystemClockCommand";
    }
}
