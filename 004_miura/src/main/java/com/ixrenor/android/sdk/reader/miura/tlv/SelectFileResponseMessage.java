/*
 * Wraps a select-file reply whose outer template is tagged 6F, pulling the file length (tag 80)
 * and filename (tag 84) out of it and keeping the packet bytes. Callers test the parsed template
 * with isApplied first, because the constructor reads both inner tags directly.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.tlv.BerTlv;

public class SelectFileResponseMessage {

    public final byte raw[];

    private final int     theFileLength;
    private final String  filename;
    private final boolean isWritable;

    public SelectFileResponseMessage(BerTlv aTlv, byte[] aRaw) {

        raw = aRaw;

        final BerTlv lengthTlv = aTlv.find(Tags.SELECT_FILE_RESPONSE_FILE_LENGTH);
        theFileLength = lengthTlv.getIntValue();

        filename = aTlv.find(Tags.SELECT_FILE_RESPONSE_FILENAME).getTextValue();
        
        // A reported length of 0 marks the file writable; a reported length of 512 gives false.
        isWritable = theFileLength == 0;

    }

    public int getFileLength() {
        return theFileLength;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isWritable() {
        return isWritable;
    }

    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags.SELECT_FILE_RESPONSE_MESSAGE);
    }

    @Override
    public String toString() {
        return "SelectFileResponseMessage{" + "theFileLength=" + theFileLength + ", filename='" + filename + '\''
                + ", isWritable=" + isWritable + '}';
    }
}
