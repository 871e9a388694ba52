package com.ixrenor.android.sdk.reader.common.bluetooth.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * One way of opening a connected socket to a paired device.
 */
public interface IBluetoothConnector {

    BluetoothSocket connect(BluetoothDevice aDevice) throws IOException;
}
