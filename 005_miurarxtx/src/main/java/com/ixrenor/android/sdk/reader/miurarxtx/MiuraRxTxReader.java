/*
 * Runs a card reader session over a serial port. start picks or looks up a port, opens it, builds
 * a command queue and frame handler from the constructor's context, and launches a reader thread
 * and a writer thread that share one latch and run id. Activity resume calls start with the
 * default serial manager; pause calls stop. stop queues a USB serial disconnect command, waits up
 * to two seconds for its result, interrupts and joins both threads, then closes the port. The
 * port, queue, threads and event context are fields set by start, so stop and saveMpiLog rely on
 * start having run; the public lifecycle methods are synchronized on the instance.
 */
package com.ixrenor.android.sdk.reader.miurarxtx;

import android.content.Context;
import android.os.Bundle;

import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.ICardReaderManager;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.common.bluetooth.IRestartConnectionListener;
import com.ixrenor.android.sdk.reader.miura.CommandQueue;
import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.MiuraFrameHandler;
import com.ixrenor.android.sdk.reader.miura.MiuraReaderThread;
import com.ixrenor.android.sdk.reader.miura.MiuraResponseHandler;
import com.ixrenor.android.sdk.reader.miura.MiuraWriterThread;
import com.ixrenor.android.sdk.reader.miura.apdu.command.ArchiveSystemLog;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduResultCallback;
import com.ixrenor.android.sdk.reader.miura.apdu.command.UsbSerialDisconnectCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;
import com.ixrenor.android.sdk.reader.miura.listener.EventContext;
import com.ixrenor.android.sdk.reader.miura.listener.IFileReadCompletion;
import com.ixrenor.android.sdk.reader.rxtx.api.ISerialManager;
import com.ixrenor.android.sdk.reader.rxtx.api.ISerialPort;
import com.ixrenor.android.sdk.reader.rxtx.api.NoSuchSerialPortException;
import com.ixrenor.android.sdk.reader.rxtx.api.SerialPortInUseException;
import com.ixrenor.android.sdk.reader.rxtx.api.UnsupportedSerialOperationException;
import com.ixrenor.android.sdk.reader.rxtx.qbang.RxTxSerialManagerQbang;
import com.ixrenor.android.sdk.util.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiuraRxTxReader implements ICardReaderManager {

    private static final Logger LOG = LoggerFactory.getLogger(MiuraRxTxReader.class);
    /**
     * Milliseconds per join; stop can block about 2 s for the disconnect plus 2 × 5 s for the
     * joins, 12 s in all.
     */
    public static final int IO_THREAD_JOIN_TIMEOUT = 5*1000;

    /**
     * Shared by every instance; each start increments it, and both threads of that run receive the
     * same value.
     */
    private static long ID = 0;
    /**
     * Source of reader info, presenter, amount, currency and processing service for the handlers
     * built in start.
     */
    private final ReaderConfigContext readerContext;

    private ISerialPort          port;
    private CommandQueue         commands;
    private MiuraReaderThread    readerThread;
    private MiuraWriterThread    writerThread;
    private EventContext         eventContext;

    public MiuraRxTxReader(ReaderConfigContext aReaderContext) {
        this.readerContext = aReaderContext;
    }

    /**
     * Always throws; all configuration arrives through the constructor's context instead.
     */
    @Override
    public void init(Context aContext, CardReaderInfo aReaderInfo, ICardReaderPresenter aPresenter, BigDecimal aAmount, String aCurrency) {
        // CardReaderFactory uses the ReaderConfigContext constructor instead.
        throw new IllegalStateException("Method is absolute");
    }

    @Override
    public void onActivityCreate(Context aContext, Bundle aSavedInstanceState) {
    }

    /**
     * Starts on the serial ports of this machine, as start(ISerialManager) picks them.
     */
    @Override
    public void onActivityResume() {
        // Checked exceptions from start are rethrown unchecked, keeping the original as the cause.
        try {
            start(new RxTxSerialManagerQbang());
        } catch (Exception e) {
            throw new IllegalStateException("Can't start Miura on a serial port", e);
        }
    }

    @Override
    public void onActivityPause() {
        try {
            stop();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onActivityDestroy() {
    }

    /**
     * Copies the reader's mpi.log to mpi.log in the working directory.
     */
    @Override
    public void saveMpiLog() {
        saveMpiLog(new File("mpi.log"));
    }

    public synchronized void start(ISerialManager aManager) throws IOException, UnsupportedSerialOperationException, SerialPortInUseException, NoSuchSerialPortException {
        // A configured address is looked up directly; with no address the available ports are
        // scanned.
        if(readerContext.readerInfo.address != null) {
            LOG.debug("Opening port by address {}", readerContext.readerInfo.address);
            start(aManager.findPort(readerContext.readerInfo.address));
        } else {
            List<? extends ISerialPort> ports = aManager.listPorts();
            // An empty list throws, but a non-empty list with no matching name returns without
            // starting anything or raising an error.
            if(ports.isEmpty()) {
                throw new NoSuchSerialPortException("There are no serial ports", null);
            }
            for (ISerialPort port : ports) {
                String name = port.getName();
                // Case-sensitive substring test: "/dev/ttyACM0" matches through "ACM", while
                // "/dev/ttyS0" does not; only the first match is started.
                if(name.contains("USB") || name.contains("ACM") || name.contains("usbmodem") || name.contains("COM")) {
                    LOG.debug("Starts using first found serial port {} ...", ports);
                    start(port);
                    break;
                }
            }
        }
    }


    public synchronized void start(ISerialPort aPort) throws IOException, UnsupportedSerialOperationException, SerialPortInUseException, NoSuchSerialPortException {
        // Incremented before the open, so a failing open still uses up an id.
        ID++;
        this.port = aPort;
        this.port.open();
        // The queue starts with initial commands, giving the writer thread work as soon as it
        // runs.
        commands = CommandQueue.createWithInitialCommands(readerContext);
        // One latch with count 1, handed to both threads so they share a single signal.
        CountDownLatch firstErrorLatch = new CountDownLatch(1);
        InputStream inputStream = port.getInputStream();
        OutputStream outputStream = port.getOutputStream();
        MiuraFrameHandler frameHandler = createFrameHandler(commands);
        // Kept so saveMpiLog can read files through the same handler state.
        this.eventContext = frameHandler.context;
        readerThread = new MiuraReaderThread(firstErrorLatch, inputStream, ID, frameHandler);
        writerThread = new MiuraWriterThread( firstErrorLatch, new RxTxOutputStream(outputStream), ID, commands);
        // Threads start only after every field they depend on has been assigned.
        readerThread.start();
        writerThread.start();
    }

    public synchronized void stop() throws InterruptedException {

        // commands is null only until the first start, so this guards stop before any session
        // exists.
        if (commands == null) {
            LOG.debug("Reader was not started");
            return;
        }
        LOG.debug("Stopping reader...");
        final CountDownLatch latch = new CountDownLatch(1);
        // Both the success and the error callback count down, so either outcome releases the wait
        // below.
        commands.add(CommandSource.CONNECTION_THREAD, new UsbSerialDisconnectCommand(), new IApduResultCallback() {
            @Override
            public void onSuccessResult() {
                latch.countDown();
            }

            @Override
            public void onError(ApduResponseError aError) {
                latch.countDown();
            }
        });

        LOG.debug("Waiting for usb serial disconnect response (2 secs) ...");
        // The timed-out result is ignored; shutdown continues after 2 s whether or not a reply
        // came.
        latch.await(2, TimeUnit.SECONDS);
        cancelThread("reader", readerThread);
        cancelThread("writer", writerThread);
        closePort();
    }

    private void closePort() {
        LOG.debug("Closing port...");
        // port is always set here, since start assigns it before commands, which stop checks.
        port.close();
        LOG.debug("Port closed");
    }

    private void cancelThread(String aName, Thread aThread) {
        LOG.debug("{}: Interrupting ...", aName);
        // Interrupt first, then a join bounded by IO_THREAD_JOIN_TIMEOUT; a thread still alive
        // afterwards is left running and stop carries on.
        aThread.interrupt();
        LOG.debug("{}: joining ...", aName);
        try {
            aThread.join(IO_THREAD_JOIN_TIMEOUT);
        } catch (InterruptedException e) {
            LOG.error("Could not join to " + aName + " thread", e);
            // Caught here, so the remaining steps of stop still run; the flag is restored for the
            // caller.
            Thread.currentThread().interrupt();
        }
    }


    private MiuraFrameHandler createFrameHandler(CommandQueue commands) {
        // The response handler and frame handler share the same command queue, so either can
        // enqueue commands for the writer.
        MiuraResponseHandler responseHandler = new MiuraResponseHandler(commands, readerContext.presenter, readerContext.readerInfo, readerContext.amount, readerContext.currency, createListener());
        return new MiuraFrameHandler(readerContext.readerInfo, readerContext.presenter, responseHandler, commands, readerContext.processingService, readerContext.amount, readerContext.currency);
    }


    private IRestartConnectionListener createListener() {
        return new IRestartConnectionListener() {
            @Override
            public void reconnect() {
                // Reconnect requests are only logged; no reconnection happens.
                LOG.debug("reconnect");
            }
        };
    }


    public synchronized void saveMpiLog(final File aMpiLogFile) {
        // Returns at once; archiving, reading and copying all happen later in callbacks, and every
        // failure is only logged.
        commands.add(CommandSource.CONNECTION_THREAD, new ArchiveSystemLog(), new IApduResultCallback() {
            @Override
            public void onSuccessResult() {
                // The read is queued only after the archive command succeeds.
                eventContext.readFile(CommandSource.CONNECTION_THREAD, "mpi.log", new IFileReadCompletion() {
                    @Override
                    public void complete(File aFile, long aFileSize, IFileReadCompletion.Error aError) {
                        // On any read error nothing is copied and the target file is left
                        // untouched.
                        if (aError != null) {
                            LOG.error("Could not read mpi.log: {}", aError);
                            return;
                        }
                        LOG.debug("File is {}", aFile.getAbsolutePath());

                        try {
                            LOG.debug("Copy file to {} ...", aMpiLogFile.getAbsolutePath());
                            Files.copyFile(aFile, aMpiLogFile);
                        } catch (IOException e) {
                            LOG.error("Could not copy file to " + aMpiLogFile.getAbsolutePath(), e );
                        }
                    }
                });
            }

            @Override
            public void onError(ApduResponseError aError) {
                LOG.error("Could archive mpi.log :" + aError);
            }
        });

    }

}
