/*
 * Runs MiuraCardReaderManager under Robolectric against a shadow Bluetooth adapter. One test pairs
 * a device, puts a MiuraStandIn on the shadow socket's streams, and checks that resuming the
 * manager yields the reader's serial number and then an insert-card screen. The other test gives
 * no reader address and expects a not-paired problem. The presenter pushes each callback's object
 * into one queue, and waitFor skips objects of other types until one of the requested type
 * arrives.
 */
package com.ixrenor.android.sdk.reader.miura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderProblem;
import com.ixrenor.android.sdk.reader.CardReaderState;
import com.ixrenor.android.sdk.reader.CardReaderType;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.common.bluetooth.connector.BluetoothConnectorFactory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.miura.MiuraStandIn;

/**
 * The Bluetooth manager against Robolectric's Bluetooth and a stand-in reader on the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuraCardReaderManagerTest {

    private static final String ADDRESS = "20:13:01:02:03:04";

    /**
     * Shared by the presenter callbacks, which may run on other threads, and waitFor. It holds
     * states, errors, problems and serial numbers in arrival order.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    private MiuraCardReaderManager manager(String aAddress) {
        Application application = RuntimeEnvironment.getApplication();
        // Grants the runtime Bluetooth permissions on the shadow application before the manager is
        // built.
        shadowOf(application).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        return new MiuraCardReaderManager(new ReaderConfigContext.Builder()
                .context(application)
                .readerInfo(new CardReaderInfo("Miura", CardReaderType.MIURA, aAddress))
                .presenter(new Presenter())
                .build());
    }

    @Test
    public void connectsToThePairedReaderAndBringsItToTheCardFlow() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnectorFactory.SPP_UUID);
        ShadowBluetoothSocket link = shadowOf(socket);
        // With Card.NONE no card is presented, so the flow is expected to stop at the insert-card
        // screen.
        MiuraStandIn reader = new MiuraStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder(), MiuraStandIn.Card.NONE, 0);
        Thread readerThread = new Thread(reader);
        readerThread.start();

        MiuraCardReaderManager manager = manager(ADDRESS);
        manager.onActivityResume();
        // The serial number arrives through onReaderSerialNumber once the reader has answered a
        // reset.
        assertEquals(MiuraStandIn.SERIAL_NUMBER, waitFor(String.class));
        List<String> texts = reader.getDisplayedTexts();
        // Polls the reader's screen up to 50 times at 100 ms each, about five seconds, because the
        // display command can come after the serial number.
        for (int i = 0; i < 50 && texts.isEmpty(); i++) {
            Thread.sleep(100);
            texts = reader.getDisplayedTexts();
        }
        // The list's text is the assertion message, so a failure shows what was displayed. An
        // empty list fails here with an index error instead.
        assertTrue(texts.toString(), texts.get(0).contains("Insert Card"));
        // Pause and then destroy shut the manager down before the reader thread is interrupted.
        manager.onActivityPause();
        manager.onActivityDestroy();
        readerThread.interrupt();
    }

    @Test
    public void toldWhenNoReaderIsPaired() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // No address is given, so there is no paired reader to connect to.
        MiuraCardReaderManager manager = manager(null);
        manager.onActivityResume();
        assertEquals(CardReaderProblem.BLUETOOTH_READER_NOT_PAIRED, waitFor(CardReaderProblem.class));
        manager.onActivityPause();
    }

    private <T> T waitFor(Class<T> aType) throws InterruptedException {
        while (true) {
            // Each poll waits up to ten seconds. Objects of other types are dropped, and the test
            // fails only when ten seconds pass with nothing new.
            Object event = events.poll(10, TimeUnit.SECONDS);
            if (event == null) {
                throw new AssertionError("no " + aType.getSimpleName());
            }
            if (aType.isInstance(event)) {
                return aType.cast(event);
            }
        }
    }

    /**
     * Records callbacks as queue entries: the state for state changes, and the error, problem and
     * serial number as they are. onCard and onConfiguration return null, so no card is processed.
     */
    private class Presenter implements ICardReaderPresenter {
        @Override
        public void cardReaderStateChanged(CardReaderEvent aReaderEvent) {
            events.add(aReaderEvent.getState());
        }

        @Override
        public ProcessingContinuation onCard(BankCard aCard) {
            return null;
        }

        @Override
        public void onCardError(CardError aCardError) {
            events.add(aCardError);
        }

        @Override
        public void onReaderNotSupported(CardReaderProblem aReaderProblem) {
            events.add(aReaderProblem);
        }

        @Override
        public void onAudioData(short[] aData, int aLength) {
        }

        @Override
        public void onReaderSerialNumber(String aSerialNumber) {
            events.add(aSerialNumber);
        }

        @Override
        public ConfigurationContinuation onConfiguration() {
            return null;
        }
    }
}
