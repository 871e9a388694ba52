/*
 * Declares a named serial port handle that is opened and closed explicitly and exposes its input
 * and output byte streams for reading and writing.
 */
package com.ixrenor.android.sdk.reader.rxtx.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ISerialPort {

    String getName();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void open() throws SerialPortInUseException, UnsupportedSerialOperationException;

    void close();
}
