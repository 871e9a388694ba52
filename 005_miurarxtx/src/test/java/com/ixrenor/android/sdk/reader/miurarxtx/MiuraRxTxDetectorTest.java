/*
 * Checks MiuraRxTxDetector.isMiuraConnected on two ports. A StandInSerialPort with no card must be
 * reported as a reader. A port whose input stream is empty must not.
 */
package com.ixrenor.android.sdk.reader.miurarxtx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrenor.android.sdk.reader.rxtx.api.ISerialPort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

import stubs.miura.MiuraStandIn;
import stubs.miura.StandInSerialPort;

public class MiuraRxTxDetectorTest {

    /**
     * The ten-second timeout fails the test if detection blocks instead of returning on either
     * port.
     */
    @Test(timeout = 10000)
    public void findsTheReaderOnlyWhereOneAnswers() throws Exception {
        assertTrue(MiuraRxTxDetector.isMiuraConnected(new StandInSerialPort("ttyUSB0", MiuraStandIn.Card.NONE)));

        // a port that ends without a byte, as a port without a device does
        assertFalse(MiuraRxTxDetector.isMiuraConnected(new ISerialPort() {
            @Override
            public String getName() {
                return "ttyS0";
            }

            @Override
            public InputStream getInputStream() {
                // An empty stream reports end of stream on the first read, and anything written
                // goes into a ByteArrayOutputStream that never answers.
                return new ByteArrayInputStream(new byte[0]);
            }

            @Override
            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            @Override
            public void open() {
            }

            @Override
            public void close() {
            }
        }));
    }
}
