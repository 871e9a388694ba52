package com.ixrenor.android.sdk.reader.miura.listener;

/**
 * Told when data written to a file on the reader has arrived there.
 */
public interface IFileWriteCompletion {

    /**
     * @param aMd5sum the MD5 sum the reader reports for the data, null when no data was sent
     */
    void complete(byte[] aMd5sum);
}
