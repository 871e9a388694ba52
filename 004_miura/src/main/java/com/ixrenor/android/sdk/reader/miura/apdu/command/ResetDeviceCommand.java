/*
 * Builds a reset command with CLA 0xD0, INS 0 and P2 0; P1 is 0 for SOFT and 1 for HARD or null.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

public class ResetDeviceCommand extends AbstractApduCommand {

    public enum Option {
        SOFT, HARD
    }

    public ResetDeviceCommand(Option aType) {
        super(0xd0, 0, (Option.SOFT==aType ? 0 : 1), 0);
        option = aType;
    }

    @Override
    public String toString() {
        return "ResetDeviceCommand ( "+option+" )";
    }

    private final Option option;
}
