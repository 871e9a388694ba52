/*
 * Copies a reader file into the local file that EventContext prepared, one ReadBinaryCommand per
 * chunk. SelectFileResponseListener calls start with the reported size. start takes the waiting
 * completion off the context, opens the output and asks for the first chunk. Each raw body given
 * to handleRawPacket is appended and followed by the next request until the received count reaches
 * the size. finish closes the stream and tells the completion, with null on success or
 * READ_FAILED.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduResultCallback;
import com.ixrenor.android.sdk.reader.miura.apdu.command.ReadBinaryCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Reads the selected file in chunks. While a read is active, the frame handler passes every
 * response body here as it is, and each body is the next part of the file.
 */
public class ReadBinaryListener {

    private static final Logger LOG = LoggerUtil.create(ReadBinaryListener.class);
    /**
     * A chunk and the two status bytes fit in one frame.
     */
    private static final int CHUNK_SIZE = 252;

    /**
     * True only from the start of a non-empty read until finish. The frame handler checks it
     * through isActive.
     */
    private volatile boolean    active;
    private File                file;
    private IFileReadCompletion completion;
    private long                size;
    private long                received;
    private OutputStream        out;

    public boolean isActive() {
        return active;
    }

    /**
     * Starts reading the file the context waits for; aSize is the size the reader reported.
     */
    void start(EventContext aContext, long aSize) {
        file = aContext.fileToRead;
        completion = aContext.readCompletion;
        // Cleared so that SelectFileResponseListener starts no second read for a later selection,
        // such as one made for writing.
        aContext.readCompletion = null;
        size = aSize;
        received = 0;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            throw new IllegalStateException("Can't write " + file, e);
        }
        LOG.debug("Reading {} bytes into {}", size, file);
        // An empty file completes at once, without any read command and without setting active.
        if (size == 0) {
            finish(null);
        } else {
            active = true;
            requestNext(aContext);
        }
    }

    public void handleRawPacket(byte[] aPacket, EventContext aContext) {
        try {
            out.write(aPacket);
        } catch (IOException e) {
            LOG.error("Can't write " + file, e);
            finish(IFileReadCompletion.Error.READ_FAILED);
            return;
        }
        // A body longer than the one asked for still counts in full, which is why the check uses
        // >=.
        received += aPacket.length;
        if (received >= size) {
            finish(null);
        } else {
            requestNext(aContext);
        }
    }

    private void requestNext(EventContext aContext) {
        // For example, a size of 600 asks for 252 bytes at offset 0, 252 at 252, and then 96 at
        // 504.
        int length = (int) Math.min(CHUNK_SIZE, size - received);
        aContext.commands.add(CommandSource.READ_BINARY_LISTENER, ReadBinaryCommand.create((int) received, length), new IApduResultCallback() {
            @Override
            public void onSuccessResult() {
            }

            @Override
            public void onError(ApduResponseError aError) {
                LOG.error("Read of {} failed at {}: {}", file, received, aError);
                finish(IFileReadCompletion.Error.READ_FAILED);
            }
        });
    }

    private void finish(IFileReadCompletion.Error aError) {
        active = false;
        try {
            // The stream is closed on failure too. A close error is only logged, so the completion
            // still runs.
            out.close();
        } catch (IOException e) {
            LOG.error("Can't close " + file, e);
        }
        completion.complete(file, size, aError);
    }
}
