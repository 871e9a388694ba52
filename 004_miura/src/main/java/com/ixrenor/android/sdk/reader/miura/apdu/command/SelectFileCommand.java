/*
 * Builds a select-file command whose body is the filename encoded in WINDOWS-1252, with the mode
 * carried in P1; the mode and filename are kept only for toString.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

import java.nio.charset.Charset;

public class SelectFileCommand extends AbstractApduBodyLengthCommand {

    public static enum Mode {
        APPEND, TRUNCATE
    }

    public SelectFileCommand(Mode aMode, String aFilename) {
        super(
                0x00,         // class         CLA=0
                0xA4,         // instruction   INS=A4
                (aMode== Mode.APPEND ? 0 : 1),  // P1  0 for APPEND, 1 for TRUNCATE
                0x00,         // P2  0
                aFilename.getBytes(theCharset)   // FileName
                );
        mode = aMode;
        filename = aFilename;
    }

    private final Mode mode;
    private final String filename;
    /**
     * A single-byte charset, so the body holds one byte per character, and String.getBytes
     * replaces any character it cannot map.
     */
    private final static Charset theCharset = Charset.forName("WINDOWS-1252");

    @Override
    public String toString() {
        return "SelectFileCommand{" +
                "mode=" + mode +
                ", filename='" + filename + '\'' +
                '}';
    }
}
