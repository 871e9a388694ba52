/*
 * Checks how CardReaderFactory lists readers and builds managers under Robolectric's Bluetooth
 * shadows. The first test registers five paired devices on the shadow adapter. It expects the
 * fixed readers first, then one entry per paired device in pairing order, and only the fixed
 * readers once the adapter is off. The second test expects findManager to build a
 * MiuraCardReaderManager for a MIURA reader, and to throw IllegalStateException naming
 * UnimagCardReaderManager for IDTECH.
 */
package com.ixrenor.android.sdk.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ixrenor.android.sdk.reader.miura.MiuraCardReaderManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class CardReaderFactoryTest {

    @Test
    public void readerListHasTheFixedReadersThenThePairedOnesByAddressAndName() {
        // The permission is granted first because reading paired devices needs BLUETOOTH_CONNECT
        // on recent Android levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // LinkedHashSet keeps insertion order, and the expected order of types below relies on
        // that order.
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        String[][] devices = {
                {"00:12:6F:00:00:01", "PP0123"},
                {"11:22:33:44:55:66", "PP4567"},
                {"20:13:00:00:00:02", "Reader"},
                {"AA:BB:CC:DD:EE:FF", "Miura 123"},
                {"AA:BB:CC:DD:EE:00", "Headset"},
        };
        for (String[] d : devices) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(d[0]);
            shadowOf(device).setName(d[1]);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);

        List<CardReaderType> types = new ArrayList<CardReaderType>();
        for (CardReaderInfo info : CardReaderFactory.getReaders()) {
            types.add(info.type);
        }
        // Eight fixed readers plus all five paired devices, so even the device named Headset gets
        // an entry.
        assertEquals(8 + 5, types.size());
        assertEquals(CardReaderType.TEST, types.get(0));
        assertEquals(CardReaderType.DRD50, types.get(7));
        // The expected types follow the devices array: PP0123 as P25, PP4567 as MPED_400, Reader
        // as MPED_400_DEMO, and both devices whose addresses start AA:BB:CC:DD:EE as MIURA.
        assertEquals(Arrays.asList(CardReaderType.P25, CardReaderType.MPED_400, CardReaderType.MPED_400_DEMO,
                CardReaderType.MIURA, CardReaderType.MIURA), types.subList(8, 13));

        // With the adapter disabled, only the eight fixed readers remain.
        shadowOf(adapter).setEnabled(false);
        assertEquals(8, CardReaderFactory.getReaders().size());
    }

    @Test
    public void managerIsMadeFromTheClassTheReaderTypeNames() {
        ICardReaderManager miura = CardReaderFactory.findManager(RuntimeEnvironment.getApplication(),
                new CardReaderInfo("Miura 123", CardReaderType.MIURA, "AA:BB:CC:DD:EE:FF"), null, BigDecimal.ONE, "RUB", null);
        assertTrue(miura instanceof MiuraCardReaderManager);

        // For IDTECH, findManager must throw IllegalStateException with a message naming
        // UnimagCardReaderManager instead of returning a manager.
        try {
            CardReaderFactory.findManager(RuntimeEnvironment.getApplication(), CardReaderInfo.IDTECH, null, BigDecimal.ONE, "RUB", null);
            fail("made a manager without its class");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("UnimagCardReaderManager"));
        }
    }
}
