/*
 * Tests YarusTransport over a mocked port. The host sends 0x05, and on 0x15 it sends a frame of
 * STX, a length, a two-byte command, data and an XOR LRC. It then reads 0x06 and the answer frame,
 * and acknowledges the answer. The second test gives an answer with a wrong LRC. The host answers
 * it with 0x15 and keeps sending 0x05 until it gives up with DeviceNotRespondingException. The
 * little-endian helpers longToFiveBytes and bytesToLong are checked as well.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import net.garvetra.tso.hw.print.drivers.impl.YarusTransport.Message;

public class YarusTransportTest {

	@Test
	public void exchangesFramesWithLrc() throws Exception {
		// answer to the two-byte command 0xFF01: STX, length, command, data, XOR of all after STX
		byte[] answer = bytes(0x02, 0x04, 0xFF, 0x01, 0x00, 0x7E, 0x00);
		// 0x04^0xFF = 0xFB, then ^0x01 = 0xFA, ^0x00 leaves it, and ^0x7E = 0x84.
		answer[6] = (byte) (0x04 ^ 0xFF ^ 0x01 ^ 0x00 ^ 0x7E);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// NAK to ENQ (nothing pending), ACK to the frame, then the answer
		YarusTransport transport = new YarusTransport(port(written, concat(bytes(0x15, 0x06), answer)));

		Message response = transport.sendMessage(new Message(0xFF01, bytes(0x1E, 0x00, 0x00, 0x00)));

		// The length 0x06 counts two command bytes plus four data bytes. The command goes out high
		// byte first. The LRC is 0x06^0xFF^0x01^0x1E = 0xE6, and the zero bytes drop out.
		byte[] frame = bytes(0x02, 0x06, 0xFF, 0x01, 0x1E, 0x00, 0x00, 0x00, 0x06 ^ 0xFF ^ 0x01 ^ 0x1E);
		assertArrayEquals(concat(bytes(0x05), frame, bytes(0x06)), written.toByteArray());
		assertEquals(0xFF01, response.getCommand());
		assertArrayEquals(bytes(0x00, 0x7E), response.getData());
		// Bytes are written low byte first. bytesToLong reads two bytes from offset 0 the same
		// way, so 0x05, 0x04 gives 0x0405.
		assertArrayEquals(bytes(0x05, 0x04, 0x03, 0x02, 0x01), YarusTransport.longToFiveBytes(0x0102030405L));
		assertEquals(0x0405, YarusTransport.bytesToLong(bytes(0x05, 0x04), 0, 2));
	}

	@Test
	public void answersWrongLrcWithNak() throws Exception {
		// The correct LRC would be 0x02^0x10^0x00 = 0x12, but the answer carries 0x13.
		byte[] answer = bytes(0x02, 0x02, 0x10, 0x00, 0x13);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		YarusTransport transport = new YarusTransport(port(written, concat(bytes(0x15, 0x06), answer)));
		try {
			transport.sendMessage(new Message(0x10));
			fail("an answer with a wrong LRC must not be taken");
		} catch (DeviceNotRespondingException e) {
		}
		// A one-byte command gives length 1 and LRC 0x01^0x10 = 0x11. After the NAK the input is
		// exhausted, so the two further 0x05 bytes go unanswered.
		byte[] frame = bytes(0x02, 0x01, 0x10, 0x11);
		// ENQ, frame, NAK, then further ENQ rounds without an answer
		assertArrayEquals(concat(bytes(0x05), frame, bytes(0x15, 0x05, 0x05)), written.toByteArray());
	}
}
