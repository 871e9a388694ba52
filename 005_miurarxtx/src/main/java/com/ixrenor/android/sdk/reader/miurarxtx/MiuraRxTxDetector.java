/*
 * Probes a serial port by opening it, writing a system clock command and making one read; any
 * reply bytes count as a detected reader. On a reply it also sends a USB serial disconnect command
 * before returning true. The input stream, output stream and port are released in nested finally
 * blocks, in reverse order of acquisition, on every path including exceptions.
 */
package com.ixrenor.android.sdk.reader.miurarxtx;

import com.ixrenor.android.sdk.reader.miura.apdu.command.SystemClockCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.UsbSerialDisconnectCommand;
import com.ixrenor.android.sdk.reader.rxtx.api.ISerialPort;
import com.ixrenor.android.sdk.reader.rxtx.api.SerialPortInUseException;
import com.ixrenor.android.sdk.reader.rxtx.api.UnsupportedSerialOperationException;
import com.ixrenor.android.sdk.util.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiuraRxTxDetector {

    private static final Logger LOG = LoggerFactory.getLogger(MiuraRxTxDetector.class);

    private static final int BUFFER_LENGTH = 1024;

    public static boolean isMiuraConnected(ISerialPort aPort) throws SerialPortInUseException, UnsupportedSerialOperationException, IOException {
        LOG.debug("Opening port {} ...", aPort);
        // Opened before the try, so a failed open leaves nothing to close; once open, the outer
        // finally always closes it.
        aPort.open();
        LOG.debug("Port is opened {}", aPort);
        try {
            OutputStream out = aPort.getOutputStream();
            try {
                LOG.debug("Writing sample command ...");
                out.write(new SystemClockCommand().getBuffer());
                byte[] buf = new byte[BUFFER_LENGTH];
                InputStream in = aPort.getInputStream();
                try {
                    LOG.debug("Waiting for the output...");
                    // Only one read is made, so one byte arriving is enough; a count of 0, or -1
                    // at end of stream, yields false.
                    int count = in.read(buf);
                    LOG.debug("Read bytes {}", HexUtil.formatHex(buf, 0, count));
                    if(count > 0) {
                        // Written only when a reply arrived, before the streams and port are
                        // closed below.
                        out.write(new UsbSerialDisconnectCommand().getBuffer());
                        return true;
                    } else {
                        return false;
                    }
                } finally {
                    in.close();
                }
            } finally {
                out.close();
            }
        } finally {
            aPort.close();
        }
    }
}
