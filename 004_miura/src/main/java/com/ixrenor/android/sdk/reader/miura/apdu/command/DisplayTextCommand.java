/*
 * Builds a display-text command with CLA 0xD2, INS 0x01 and P2 0x41, where P1 is 0 for FOUR_ROWS
 * and 1 for any other type, and the body is the text's UTF-8 bytes.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.charset.Charset;

public class DisplayTextCommand extends AbstractApduBodyLengthCommand {

    public static enum ScreenType {
        FOUR_ROWS, THREE_ROWS_WITH_SYSTEM_ICONS
    }

    public DisplayTextCommand(ScreenType aType, String aUnicodeText) {
        super(
                0xd2,
                0x01,
                (aType == ScreenType.FOUR_ROWS ? 0 : 1),
                0x41,
                getBytes(aUnicodeText)
        );
        // Newlines become underscores only in the copy kept for toString, so that output stays on
        // one line; the bytes in the body still hold them.
        theText = aUnicodeText.replace('\n', '_');
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static byte[] getBytes(String aText) {
        return aText.getBytes(theCharset);
    }

    @Override
    public String toString() {
        return "DisplayTextCommand (\""+theText+"\")";
    }

    private final static Charset theCharset = Charset.forName("utf-8");
    private final String theText;
}
