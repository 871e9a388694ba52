/*
 * Maps serial-port names to RxTxSerialPortQbang wrappers through the RXTX CommPortIdentifier
 * registry. findPort looks up one port by name and turns the library's NoSuchPortException into
 * the SDK's NoSuchSerialPortException. listPorts walks every identifier the registry reports and
 * keeps only the serial ones. Neither method opens a port, so callers must call open() on the
 * returned wrapper before using its streams.
 */
package com.ixrenor.android.sdk.reader.rxtx.qbang;

import com.ixrenor.android.sdk.reader.rxtx.api.ISerialManager;
import com.ixrenor.android.sdk.reader.rxtx.api.ISerialPort;
import com.ixrenor.android.sdk.reader.rxtx.api.NoSuchSerialPortException;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RxTxSerialManagerQbang implements ISerialManager {

    private static final Logger LOG = LoggerFactory.getLogger(RxTxSerialManagerQbang.class);

    @Override
    public ISerialPort findPort(String aAddress) throws NoSuchSerialPortException, IOException {
        try {
            return new RxTxSerialPortQbang(findPortIdentifier(aAddress));
        } catch (NoSuchPortException e) {
            // The library exception stays attached as the cause, so its detail survives the
            // translation into the SDK exception type.
            throw new NoSuchSerialPortException("" + aAddress, e);
        }
    }

    private CommPortIdentifier findPortIdentifier(String aAddress) throws NoSuchPortException, IOException {
        return CommPortIdentifier.getPortIdentifier(aAddress);
    }

    public List<ISerialPort> listPorts() {
        LOG.debug("Listing serial ports ....");
        List<ISerialPort> list = new ArrayList<ISerialPort>();

        // The raw Enumeration yields CommPortIdentifier objects, which is why each element is cast
        // below.
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();

        while (ports.hasMoreElements()) {
            CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
            int portType = port.getPortType();
            LOG.debug("Name: {}, Type: {}, port: {}", port.getName(), port.getPortType(), port);
            // Non-serial identifiers are skipped with a warning, so the returned list holds only
            // serial ports and is empty when none exist.
            if( portType != CommPortIdentifier.PORT_SERIAL ) {
                LOG.warn("Port {} is not a serial port", port.getName());
                continue;
            }

            list.add( new RxTxSerialPortQbang(port) );
        }

        return list;
        
    }
    
}
