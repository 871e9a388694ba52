/*
 * Supplies the ways of opening a connected RFCOMM socket to a paired device using the serial port
 * profile UUID. createConnectors returns a new list with the secure connector first and the
 * insecure one second. Each connector creates its socket and connects it; on failure it closes the
 * socket before rethrowing, so a caller trying them in turn holds no socket from a failed attempt.
 */
package com.ixrenor.android.sdk.reader.common.bluetooth.connector;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The serial port profile over RFCOMM, secure first, then insecure.
 */
public class BluetoothConnectorFactory {

    /**
     * Standard Bluetooth serial port profile UUID, used by both connectors.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static List<IBluetoothConnector> createConnectors() {
        List<IBluetoothConnector> connectors = new ArrayList<IBluetoothConnector>();
        connectors.add(new SecureRfcommConnector());
        connectors.add(new InsecureRfcommConnector());
        return connectors;
    }

    /**
     * These annotations mark the API level each socket call needs, level 5 for the secure call and
     * 10 for the insecure one; they only silence lint.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    static class SecureRfcommConnector implements IBluetoothConnector {
        @Override
        public BluetoothSocket connect(BluetoothDevice aDevice) throws IOException {
            BluetoothSocket socket = aDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                socket.connect();
            } catch (IOException e) {
                // A failure while closing is ignored so that the caller sees the original connect
                // error.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            return socket;
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    static class InsecureRfcommConnector implements IBluetoothConnector {
        @Override
        public BluetoothSocket connect(BluetoothDevice aDevice) throws IOException {
            BluetoothSocket socket = aDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            try {
                socket.connect();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            return socket;
        }
    }
}
