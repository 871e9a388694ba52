/*
 * Runs a blocking read loop over the reader's input stream and hands each chunk to
 * MiuraFrameHandler.onFrame, which does the reassembly. The loop ends on interruption, end of
 * stream or any exception. Every exit counts down the latch, which releases any thread waiting on
 * it.
 */
package com.ixrenor.android.sdk.reader.miura;

import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

/**
 * This thread listens to the input stream and passes frames to the frame handler
 */
public class MiuraReaderThread extends Thread {
    private final Logger LOG;
    private static final int BUFFER_LENGTH = 1024;

    private final InputStream inputStream;
    private final CountDownLatch errorLatch;
    private final MiuraFrameHandler frameHandler;

    public MiuraReaderThread(CountDownLatch aLatch, InputStream aInput, long aId, MiuraFrameHandler aFrameHandler) {
        String name = "miura-read-" + aId;
        setName(name);
        this.errorLatch = aLatch;
        this.inputStream = aInput;
        this.frameHandler = aFrameHandler;
        LOG = LoggerUtil.create(name);
    }

    @Override
    public void run() {
        // One buffer is reused for every read; onFrame copies the bytes before parsing, so
        // overwriting them on the next read does not disturb earlier frames.
        byte [] buf = new byte[BUFFER_LENGTH];
        while (!isInterrupted()) { //Keep listening to the InputStream until an exception or end of stream occurs
            try {
                LOG.debug("Waiting for data...");
                int count = inputStream.read(buf);
                // A zero-byte read carries no data and just loops back to read again.
                if(count == 0) {
                    continue;
                }
                if(count == -1) {
                    LOG.error("Read -1 from input. Exiting...");
                    break;
                }
                LOG.debug("#pool# Read {}", HexUtil.formatHex(buf, 0, count));
                frameHandler.onFrame(buf, 0, count);
            } catch (IOException e) {
                // A closed socket is logged only as a warning; in both cases the loop ends.
                if("bt socket closed, read return: -1".equals(e.getMessage())) {
                    LOG.warn("Socket closed event.");
                } else {
                    LOG.error("Error reading from bluetooth device", e);
                }
                break;
            } catch (Exception e) {
                LOG.error("Unknown error", e);
                break;
            }
        }

        // Reached on every exit path, since each catch breaks out of the loop instead of
        // returning.
        errorLatch.countDown();
    }

    /**
     * Only sets the interrupt flag, which the loop checks before each read.
     */
    public void cancel() {
        LOG.debug("Cancelling...");
        interrupt();
    }

}
