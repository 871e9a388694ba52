package com.ixrenor.android.sdk.reader.miura.listener;

import java.io.File;

/**
 * Told when a file read from the reader is complete.
 */
public interface IFileReadCompletion {

    enum Error {
        /**
         * The reader could not select the file.
         */
        SELECT_FAILED,
        /**
         * The reader failed a read of the file's content.
         */
        READ_FAILED
    }

    /**
     * @param aFile     the local copy of the file
     * @param aFileSize the size the reader reported
     * @param aError    null when the whole file was read
     */
    void complete(File aFile, long aFileSize, Error aError);
}
