/*
 * Runs the connection to a Miura reader on its own thread. It first locates the bonded Bluetooth
 * device once, turning any setup problem into a CardReaderProblem for the presenter. It then loops
 * through connection attempts. Each attempt builds a fresh CommandQueue and tries each connector.
 * On success it starts a reader thread and a writer thread that share the queue and a one-shot
 * latch. When either thread counts the latch down, the socket is closed and the loop connects
 * again. An interrupt from cancel ends the loop.
 */
package com.ixrenor.android.sdk.reader.miura;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderProblem;
import com.ixrenor.android.sdk.reader.CardReaderState;
import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.common.bluetooth.IRestartConnectionListener;
import com.ixrenor.android.sdk.reader.common.bluetooth.connector.BluetoothConnectorFactory;
import com.ixrenor.android.sdk.reader.common.bluetooth.connector.IBluetoothConnector;
import com.ixrenor.android.sdk.reader.miura.apdu.command.ArchiveSystemLog;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduResultCallback;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;
import com.ixrenor.android.sdk.reader.miura.listener.EventContext;
import com.ixrenor.android.sdk.reader.miura.listener.IFileReadCompletion;
import com.ixrenor.android.sdk.reader.miurarxtx.RxTxOutputStream;
import com.ixrenor.android.sdk.util.Files;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MiuraConnectionThread extends Thread {

    private final      Logger                   LOG;
    private final long                   id;
    private final ReaderConfigContext    readerContext;
    /**
     * Set once a connection is up and read by saveMpiLog from other threads, hence volatile; it
     * stays null until the first connection succeeds.
     */
    private volatile EventContext        eventContext;

    public MiuraConnectionThread(long aId, ReaderConfigContext aContext) {
        id = aId;
        String name = "miura-con-" + id;
        setName(name);
        readerContext = aContext;
        LOG = LoggerUtil.create(name);
    }

    @Override
    public void run() {
        try{
            LOG.debug("Started");
            readerContext.presenter.cardReaderStateChanged(CardReaderEvent.of(CardReaderState.NOT_CONNECTED));

            LOG.debug("Finding bluetooth device...");
            // The device is resolved once per thread, so a problem here ends the thread through
            // the outer catch rather than being retried.
            BluetoothDevice bluetoothDevice = findBluetoothDevice();
            List<IBluetoothConnector> connectors = BluetoothConnectorFactory.createConnectors();
            while (!isInterrupted()) {
                // A new queue for each attempt, so each reconnect starts again with the initial
                // commands and accepts commands even if the last session was finished.
                CommandQueue      commands = CommandQueue.createWithInitialCommands(readerContext);
                try {
                    readerContext.presenter.cardReaderStateChanged(CardReaderEvent.of(CardReaderState.CONNECTING));
                    BluetoothSocket     socket   = connectToDevice(connectors, bluetoothDevice);
                    if(socket != null) {
                        readerContext.presenter.cardReaderStateChanged(CardReaderEvent.of(CardReaderState.CONNECTED));
                        try {
                            // Both I/O threads get this latch, and whichever counts it down first
                            // ends the session.
                            CountDownLatch firstErrorLatch = new CountDownLatch(1);
                            MiuraFrameHandler frameHandler = createFrameHandler(commands);
                            eventContext = frameHandler.context;

                            MiuraReaderThread reader = new MiuraReaderThread(
                                    firstErrorLatch,
                                    socket.getInputStream(),
                                    id, frameHandler);
                            reader.start();

                            MiuraWriterThread writer = new MiuraWriterThread(
                                    firstErrorLatch,
                                    new RxTxOutputStream(socket.getOutputStream()), id, commands);
                            writer.start();

                            try {
                                firstErrorLatch.await();
                                // The latch was released, so the finally block closes the socket
                                // and the loop makes a new connection.
                                continue;
                            } catch (InterruptedException e) {
                                // Only this thread's interrupt lands here, so both I/O threads are
                                // stopped before leaving the loop.
                                reader.cancel();
                                writer.cancel();
                                break;
                            }
                        } finally {
                            closeSocket(socket);
                        }
                    } else {
                        LOG.debug("Unable to connect. Sleeping 200 ms.");
                        try {
                            TimeUnit.MILLISECONDS.sleep(200);
                            continue;
                        } catch (InterruptedException e) {
                            LOG.warn("Interrupted [2]");
                            break;
                        }
                    }
                } catch(Exception e) {
                    LOG.error("Error in communication", e);
                }
            }

            LOG.debug("Stopped");
        } catch (CardReaderProblemException e) {
            LOG.error(e.getMessage(), e.getCause());
            readerContext.presenter.onReaderNotSupported(e.getProblem());
        } catch (Exception e) {
            LOG.error("Internal error", e);
        }
    }

    private MiuraFrameHandler createFrameHandler(CommandQueue commands) {
        // The frame handler, the response handler and the writer thread all share one queue, so
        // commands the handlers add are what the writer sends.
        MiuraResponseHandler responseHandler =
                new MiuraResponseHandler(
                        commands,
                        readerContext.presenter,
                        readerContext.readerInfo,
                        readerContext.amount,
                        readerContext.currency,
                        createListener());

        return new MiuraFrameHandler(
                        readerContext.readerInfo,
                        readerContext.presenter,
                        responseHandler,
                        commands,
                        readerContext.processingService,
                        readerContext.amount,
                        readerContext.currency);
    }

    private IRestartConnectionListener createListener() {
        return new IRestartConnectionListener() {
            @Override
            public void reconnect() {
                // Only logs; the connection is restarted by the run loop when the latch is
                // released, not here.
                LOG.error("Reconnect");
            }
        };
    }

    private void closeSocket(BluetoothSocket aSocket) {
        // Each close is in its own try, so a failure on one stream still lets the others and the
        // socket be closed.
        try {
            aSocket.getInputStream().close();
        } catch (Exception e) {
            LOG.error("Unable to close input", e);
        }

        try {
            aSocket.getOutputStream().close();
        } catch (Exception e) {
            LOG.error("Unable to close output", e);
        }

        try {
            aSocket.close();
        } catch (Exception e) {
            LOG.error("Unable to close socket", e);
        }
    }

    private BluetoothSocket connectToDevice(List<IBluetoothConnector> aConnectors, BluetoothDevice aDevice) {
        // Connectors are tried in list order and the first socket that comes back wins; each
        // failure is logged with the time it took.
        for (IBluetoothConnector connector : aConnectors) {
            String connectorName = connector.getClass().getSimpleName();
            long   startTime     = System.currentTimeMillis();
            try {
                LOG.debug("{}: connecting ...", connectorName);
                BluetoothSocket socket = connector.connect(aDevice);
                LOG.debug("{}: connected in {} ms", connectorName, System.currentTimeMillis() - startTime);
                return socket;
            } catch (Exception e) {
                LOG.warn("{}: error after {} ms is {}", connectorName, System.currentTimeMillis() - startTime, e);
            }
        }
        // Every connector failed; run then waits 200 ms and tries again.
        return null;
    }

    private BluetoothDevice findBluetoothDevice() throws CardReaderProblemException {

        try {
            /**
             * Detecting current Bluetooth Adapter
             */
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // check throws when its condition is true, so each check below ends the lookup with
            // that problem code.
            check( bluetoothAdapter == null, CardReaderProblem.BLUETOOTH_ADAPTER_NOT_FOUND,              "Bluetooth Adapter is null"  );
            if(bluetoothAdapter == null) return null;


            /**
             * Checking if current Bluetooth Adapter is enabled for usage
             */
            check( !bluetoothAdapter.isEnabled(),         CardReaderProblem.BLUETOOTH_DISABLED,            "Bluetooth Adapter is disabled");

            // The result is only logged; a failed cancel does not stop the lookup.
            if (!bluetoothAdapter.cancelDiscovery()) {
                /**
                 * Canceling Discovery process if current Bluetooth Adapter is in discovery process
                 */
                LOG.error("Can't cancel discovery");
            }


            String readerAddress = readerContext.readerInfo.address;
            // With no configured address, one is picked from the bonded devices.
            if(readerAddress == null) {
                readerAddress = findAddress(bluetoothAdapter);
            }

            /**
             * Getting current Bluetooth Device
             */
            BluetoothDevice bluetoothDevice  = bluetoothAdapter.getRemoteDevice(readerAddress);
            check(bluetoothDevice  == null,               CardReaderProblem.BLUETOOTH_READER_NOT_PAIRED,   "Remove bluetooth device is null");
            if(bluetoothDevice  == null) return null;


            /**
             * Checking if current BT Device is bonded
             */
            check(bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED, CardReaderProblem.BLUETOOTH_PAIRING_REQUEST, "Bluetooth device is not is BONDED state [" + bluetoothDevice.getBondState()+"]");
            return bluetoothDevice;

        } catch (SecurityException e) {
            // A missing Bluetooth permission shows up as a SecurityException from the adapter
            // calls and is turned into a reader problem.
            throw new CardReaderProblemException(CardReaderProblem.BLUETOOTH_NO_PERMISSIONS, "Add android.permission.BLUETOOTH to permissions", e);
        }
    }

    /**
     * Returns the first bonded device whose address starts with a fixed prefix or whose name
     * starts with "miura" in any case; which device comes first depends on the set's iteration
     * order.
     */
    private String findAddress(BluetoothAdapter bluetoothAdapter) throws CardReaderProblemException {
        if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if(pairedDevices != null) {
                for (BluetoothDevice pairedDevice : pairedDevices) {
                    String address = pairedDevice.getAddress();
                    String name    = pairedDevice.getName();
                    LOG.debug("BT device: {} - {}", pairedDevice.getName(), address);
                    if(address.startsWith("20:13")) {
                        return address;
                    }
                    if(name != null && name.toLowerCase().startsWith("miura")) {
                        return address;
                    }
                }
            }
        }
        // Reached when the adapter is null or off, there are no bonded devices, or none matches.
        throw new CardReaderProblemException(CardReaderProblem.BLUETOOTH_READER_NOT_PAIRED, "Miura is not paired");
    }

    private void check(boolean aCriteria, CardReaderProblem aProblem, String aErrorMessage) throws CardReaderProblemException {
        if(aCriteria) {
            throw new CardReaderProblemException(aProblem, aErrorMessage);
        }
    }

    public void cancel() {
        // run sees this through isInterrupted, the latch wait or the retry sleep, whichever it is
        // blocked in.
        interrupt();
    }

    public void saveMpiLog() {
        // ArchiveSystemLog is in the queue's accessAnywaySet, so this goes through even after a
        // FinishCommand; it needs a connection made before, or eventContext is null.
        eventContext.commands.add(CommandSource.CONNECTION_THREAD, new ArchiveSystemLog(), new IApduResultCallback() {
            @Override
            public void onSuccessResult() {
                // After a successful archive the log file is read from the reader, and the
                // completion handler copies it to local storage.
                eventContext.readFile(CommandSource.CONNECTION_THREAD, "mpi.log", new IFileReadCompletion() {
                    @Override
                    public void complete(File aFile, long aFileSize, Error aError) {
                        // A read error or a missing file is logged and nothing is copied.
                        if (aError != null || aFile == null) {
                            LOG.error("Could not read mpi.log: {}", aError);
                            return;
                        }
                        LOG.debug("File is {}", aFile.getAbsolutePath());
                        try {
                            Files.copyFile(aFile, new File("/sdcard/mpi.log"));
                        } catch (IOException e) {
                            LOG.error("Could not copy file to sd card", e);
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
