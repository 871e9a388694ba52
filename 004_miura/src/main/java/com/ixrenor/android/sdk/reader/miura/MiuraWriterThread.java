/*
 * Drains CommandQueue on its own thread and writes each command to the reader's output stream.
 * commands.next() can throw InterruptedException, which cancel can trigger. A write failure or any
 * other exception also stops the loop, and every exit counts down the latch.
 */
package com.ixrenor.android.sdk.reader.miura;

import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduCommand;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

/**
 * This thread writes queued commands to the output stream
 */
public class MiuraWriterThread extends Thread {
    private final Logger LOG;

    private final IMiuraOutputStream outputStream;
    private final CountDownLatch latch;
    private final CommandQueue commands;

    public MiuraWriterThread(CountDownLatch aLatch, IMiuraOutputStream aOutput, long aId, CommandQueue aCommands) {
        String name = "miura-writer-" + aId;
        setName(name);
        this.outputStream = aOutput;
        this.latch = aLatch;
        this.commands = aCommands;
        LOG = LoggerUtil.create(name);
    }

    public void cancel() {
        LOG.debug("Cancelling...");
        interrupt();
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                IApduCommand command = commands.next();
                // A null command, or one with no buffer, is skipped; it has still been taken from
                // the queue.
                if(command != null) {
                    byte [] buf = command.getBuffer();
                    if(buf != null) {
                        // Only the first 30 bytes are logged, but the whole command is handed to
                        // the stream.
                        LOG.debug("Writing {} = (first 30) {}...", command, HexUtil.formatHex(
                                buf, 0, Math.min(30, buf.length)));
                        outputStream.write(command);
                    }
                }
            } catch (IOException e) {
                LOG.error("Error writing to socket", e);
                break;
            } catch (InterruptedException e) {
                LOG.warn("Interrupted");
                break;
            } catch (Exception e) {
                LOG.error("Unknown error", e);
                break;
            }
        }

        // Reached on every exit path, since each catch breaks out of the loop.
        latch.countDown();
    }
}
