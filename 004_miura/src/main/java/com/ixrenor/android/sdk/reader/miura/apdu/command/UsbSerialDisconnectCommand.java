package com.ixrenor.android.sdk.reader.miura.apdu.command;

/**
 * Tells the reader that the host leaves the serial link.
 */
public class UsbSerialDisconnectCommand extends AbstractApduCommand {

    public UsbSerialDisconnectCommand() {
        super(0xD0, 0x70, 0x00, 0x00);
    }

    @Override
    public String toString() {
        return "UsbSerialDisconnectCommand";
    }
}
