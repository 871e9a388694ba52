package net.garvetra.tso.hw;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import gnu.io.SerialPort;

/**
 * A serial port whose device side is a fixed byte sequence, sent only in answer to the host
 * (nothing is waiting before the host writes); what the host writes is kept.
 */
public class SerialPortMock {
	public static SerialPort port(ByteArrayOutputStream written, byte[] deviceSends) throws IOException {
		SerialPort port = mock(SerialPort.class);
		when(port.getInputStream()).thenReturn(new ByteArrayInputStream(deviceSends) {
			@Override
			public synchronized int available() {
				return 0;
			}
		});
		when(port.getOutputStream()).thenReturn(written);
		return port;
	}

	public static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (byte[] p : parts)
			buf.write(p, 0, p.length);
		return buf.toByteArray();
	}
}
