/*
 * Wraps already-built bytes as a command: getBuffer returns the very array passed to the
 * constructor, so later changes to that array show up there, and toString reports only its length.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

public class StreamBinaryDataCommand implements IApduCommand {

    public StreamBinaryDataCommand(byte[] content) {
        this.content = content;
    }

    @Override
    public byte[] getBuffer() {
        return this.content;
    }

    @Override
    public String toString() {
        return "StreamBinaryDataCommand{" +
               "content.length=" + content.length +
               '}';
    }

    private final byte[] content;
}
