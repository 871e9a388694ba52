/*
 * Builds a card-status command with CLA 0xD0, INS 0x60, P2 0 and a P1 byte from createP1.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

public class CardStatusCommand extends AbstractApduCommand {

    public CardStatusCommand(boolean aUnsolicitedResponses, boolean aTrack2DataInCardStatusChanged) {
        super(0xd0, 0x60, createP1(aUnsolicitedResponses, aTrack2DataInCardStatusChanged), 0);
    }

    private static byte createP1(boolean aUnsolicitedResponses, boolean aTrack2DataInCardStatusChanged) {
        byte ret = 0;
        // Bit 0 (value 1) marks unsolicited responses and bit 3 (value 8) marks track 2 data in
        // card-status changes.
        if(aUnsolicitedResponses) {
            ret |= 1;
        }

        if(aTrack2DataInCardStatusChanged) {
            ret |= 1 << 3;
        }

        ret = 0x1D;

        return ret;
    }

    @Override
    public String toString() {
        return "CardStatusCommand (0x1D)";
    }
}
