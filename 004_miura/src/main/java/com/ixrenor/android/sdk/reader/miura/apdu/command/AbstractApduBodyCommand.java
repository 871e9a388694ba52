package com.ixrenor.android.sdk.reader.miura.apdu.command;

/**
 * An APDU whose body follows the header as it is, with no length byte: CLA INS P1 P2 body.
 */
public abstract class AbstractApduBodyCommand extends AbstractApduCommand {

    protected AbstractApduBodyCommand(int aClass, int aInstruction, int aP1, int aP2, byte[] aBody) {
        super(aClass, aInstruction, aP1, aP2, aBody);
    }
}
