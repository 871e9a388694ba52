/*
 * Declares a lookup contract for serial ports: enumerate them all, or find one by name with
 * checked failures.
 */
package com.ixrenor.android.sdk.reader.rxtx.api;

import java.io.IOException;
import java.util.List;

public interface ISerialManager {

    List<ISerialPort> listPorts();

    ISerialPort findPort(String aPortName) throws NoSuchSerialPortException, IOException;
}
