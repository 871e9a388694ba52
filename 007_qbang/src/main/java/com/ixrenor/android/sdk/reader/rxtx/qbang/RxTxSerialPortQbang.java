/*
 * Wraps one RXTX port identifier as an ISerialPort whose connection exists only after open()
 * succeeds. open() claims the port and then sets a read timeout. If the timeout cannot be set, it
 * releases the port and reports an UnsupportedSerialOperationException. The stream getters need a
 * successful open() first and throw IllegalStateException otherwise.
 */
package com.ixrenor.android.sdk.reader.rxtx.qbang;

import com.ixrenor.android.sdk.reader.rxtx.api.ISerialPort;
import com.ixrenor.android.sdk.reader.rxtx.api.SerialPortInUseException;
import com.ixrenor.android.sdk.reader.rxtx.api.UnsupportedSerialOperationException;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RxTxSerialPortQbang implements ISerialPort {

    /**
     * The read timeout, in milliseconds, passed to enableReceiveTimeout, so a read on the input
     * stream waits about two seconds for data rather than blocking indefinitely.
     */
    public static final int RECEIVE_TIMEOUT = 2000;

    private final CommPortIdentifier portIdentifier;
    private CommPort                 port;

    public RxTxSerialPortQbang(CommPortIdentifier aPortIdentifier) {
        portIdentifier = aPortIdentifier;
    }

    @Override
    public void open() throws SerialPortInUseException, UnsupportedSerialOperationException {
        try {
            // Opens under a fixed owner name and waits up to 5000 milliseconds for another owner
            // to release the port before PortInUseException is thrown.
            port = portIdentifier.open("miura", 5000);
        } catch (PortInUseException e) {
            throw new SerialPortInUseException("miura", e);
        }

        try {
            port.enableReceiveTimeout(RECEIVE_TIMEOUT);
        } catch (UnsupportedCommOperationException e) {
            // Closing and clearing the port here means a failed open holds no port, and later
            // stream calls fail with IllegalStateException.
            port.close();
            port = null;
            throw new UnsupportedSerialOperationException("enableReceiveTimeout", e);
        }

    }

    @Override
    public String getName() {
        return portIdentifier.getName();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if( port == null ) {
            throw new IllegalStateException("Port is not opened. Call open() first.");
        }
        return port.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if( port == null ) {
            throw new IllegalStateException("Port is not opened. Call open() first.");
        }
        return port.getOutputStream();
    }

    @Override
    public void close() {
        // Closing a port that was never opened does nothing.
        if( port == null ) {
            return;
        }
        port.close();
    }
}
