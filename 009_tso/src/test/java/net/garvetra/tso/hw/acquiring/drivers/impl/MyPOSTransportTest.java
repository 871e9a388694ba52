/*
 * Checks MyPOSTransport's key=value message format and its length-prefixed framing over a mocked
 * serial port. The first test encodes a message, then parses a byte stream that holds binary
 * fields. The second sends a request and collects the framed answer through the reader thread's
 * callback.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.garvetra.tso.hw.acquiring.drivers.impl.MyPOSTransport.Message;

public class MyPOSTransportTest {

	@Test
	public void encodesAndParsesKeyValueMessagesWithBinaryFields() {
		Message sale = new Message("PURCHASE");
		sale.setSID("7");
		sale.setProperty("AMOUNT", "12.50");
		// Encoding writes PROTOCOL and VERSION first, then METHOD, then SID and the properties in
		// the order they were set, each line ending in CRLF.
		assertEquals("PROTOCOL=IPP\r\nVERSION=202\r\nMETHOD=PURCHASE\r\nSID=7\r\nAMOUNT=12.50\r\n", new String(sale.encode()));

		byte[] chainItem = new byte[20];
		chainItem[0] = 0x11;
		chainItem[5] = '\r';
		// The DATA length 0x05 leaves 5 - 2 = 3 value bytes, and these include CR and '=' to show
		// that a binary value is not split on separators. CHAIN holds two 20-byte items separated
		// by ';', each with a CR at offset 5.
		byte[] data = concat("METHOD=PURCHASE\r\nSTATUS=0\r\nDATA=".getBytes(), bytes(0x00, 0x05, '\r', '=', 0x01), "\r\nCHAIN=".getBytes(),
				chainItem, ";".getBytes(), chainItem, ";".getBytes(), "\r\nRRN=123\r\n".getBytes());
		Message parsed = Message.parse(data);
		assertEquals("PURCHASE", parsed.getMethod());
		assertEquals(Integer.valueOf(0), parsed.getInt("STATUS"));
		// DATA carries its length in front (the length counts its own two bytes)
		assertArrayEquals(bytes('\r', '=', 0x01), parsed.getBinary("DATA"));
		assertEquals(2, parsed.getBinaryArray("CHAIN").size());
		assertEquals("123", parsed.getProperty("RRN"));
		// A missing key yields the given default, here -1, and does not throw.
		assertEquals(-1, parsed.getInt("NONE", -1));
	}

	@Test
	public void framesMessagesWithTheirLength() throws Exception {
		Message answer = new Message("PURCHASE");
		answer.setProperty("STATUS", 0);
		byte[] body = answer.encode();
		// The device's answer is framed with two length bytes, high byte 0x00, whose value counts
		// the body plus those two bytes.
		byte[] device = concat(bytes(0x00, body.length + 2), body);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		List<Message> received = new ArrayList<>();
		MyPOSTransport transport = new MyPOSTransport(port(written, device));
		// The callback runs on the reader thread, so the list is guarded by its own monitor here
		// and again when it is read.
		transport.startReader(m -> {
			synchronized (received) {
				received.add(m);
			}
		});
		Message request = new Message("GET_STATUS");
		transport.sendMessage(request);
		// The 300 ms sleep gives the reader thread time to consume the canned answer before it is
		// stopped, so this test depends on timing.
		Thread.sleep(300);
		transport.stopReader();

		synchronized (received) {
			assertEquals(1, received.size());
			assertEquals(Integer.valueOf(0), received.get(0).getInt("STATUS"));
		}
		byte[] requestBody = request.encode();
		// The request goes out with the same length framing as the device's answer.
		assertArrayEquals(concat(bytes(0x00, requestBody.length + 2), requestBody), written.toByteArray());
	}
}
