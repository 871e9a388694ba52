/*
 * Tests InpasSAProtocol's CRC, its tag-based message encoding and its exchanges over a mocked
 * port. The mock's input reports nothing available but still returns its bytes when read. Each
 * receive or send therefore consumes the queued frames and one-byte replies in order, and the test
 * checks what the protocol writes back.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import net.garvetra.tso.hw.acquiring.drivers.impl.InpasSAProtocol.EOTReceived;
import net.garvetra.tso.hw.acquiring.drivers.impl.InpasSAProtocol.Message;

public class InpasSAProtocolTest {

	@Test
	public void encodesAndParsesTaggedMessages() throws Exception {
		// CRC-16 with polynomial 0x8005 and seed 0: the standard check value
		byte[] check = "123456789".getBytes("ASCII");
		assertEquals(0xFEE8, InpasSAProtocol.crc16(check, 0, check.length));

		Message msg = new Message(1);
		msg.addTag(4, "643");
		// The operation code travels as tag 25, which is how parsing recovers 1. The body is 3 + 1
		// + 3 + 3 = 10 bytes after STX and the two length bytes, so the CRC occupies bytes 13 and
		// 14.
		byte[] frame = msg.toByteArray();
		// STX, body length 10 little-endian, tag 25 "1", tag 4 "643", CRC high byte first
		assertArrayEquals(bytes(0x02, 10, 0, 0x19, 1, 0, '1', 0x04, 3, 0, '6', '4', '3'), Arrays.copyOf(frame, 13));
		// The CRC covers STX and the length bytes as well as the body, that is bytes 0 to 12.
		int crc = InpasSAProtocol.crc16(frame, 0, 13);
		assertArrayEquals(bytes(crc >> 8, crc & 0xFF), Arrays.copyOfRange(frame, 13, 15));

		// Parsing takes the body alone, without STX, the length bytes or the CRC.
		Message parsed = new Message(Arrays.copyOfRange(frame, 3, 13));
		assertEquals(1, parsed.getOperationCode());
		assertEquals("643", parsed.getTag(4).getDataString());
		assertNull(parsed.getTag(5));
		try {
			// Tag 4 declares five data bytes, but only one follows.
			new Message(bytes(0x04, 5, 0, '6'));
			fail("a tag longer than the body must be rejected");
		} catch (InpasSAProtocol.InpasException e) {
		}
	}

	@Test
	public void receivesAcknowledgedMessagesSkippingWaits() throws Exception {
		Message wait = new Message(21);
		Message sale = new Message(1);
		sale.addTag(39, "1");
		byte[] corrupt = new Message(1).toByteArray();
		// Flipping the low bit of the last CRC byte makes the third frame fail its check.
		corrupt[corrupt.length - 1] ^= 1;

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		InpasSAProtocol protocol = new InpasSAProtocol(port(written, concat(wait.toByteArray(), sale.toByteArray(), corrupt)));
		Message received = protocol.receiveMessage(1);
		assertEquals("1", received.getTag(39).getDataString());
		// both the wait message and the answer are acknowledged
		assertArrayEquals(bytes(0x06, 0x06), written.toByteArray());

		written.reset();
		try {
			protocol.receiveMessage(1);
			fail("a frame with a wrong CRC must be rejected");
		} catch (IOException e) {
		}
		// The bad frame is answered with the single byte 0x15 instead of 0x06, and the call then
		// throws IOException.
		assertArrayEquals(bytes(0x15), written.toByteArray());
	}

	@Test
	public void sendsMessagesAndReportsEot() throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The device answers the first send with 0x06 and the second with 0x04.
		InpasSAProtocol protocol = new InpasSAProtocol(port(written, bytes(0x06, 0x04)));
		Message msg = new Message(26);
		protocol.sendMessage(msg);
		// A send writes the frame once and returns after reading the acknowledgement.
		assertArrayEquals(msg.toByteArray(), written.toByteArray());
		try {
			protocol.sendMessage(msg);
			fail("EOT instead of ACK ends the exchange");
		} catch (EOTReceived e) {
		}
	}
}
