/*
 * Tests CCTalkProtocol for device address 2 over a mocked port whose input begins each reply with
 * the echo of the host's own frame. Two polls are run. The first reads the echo and then a reply
 * with no data, and the second the echo and then a reply carrying two data bytes. A further send
 * with data is checked only for its length and its zero-sum checksum.
 */
package net.garvetra.tso.hw.coinacceptor.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import net.garvetra.tso.hw.coinacceptor.drivers.impl.CCTalkProtocol.Message;

public class CCTalkProtocolTest {

	@Test
	public void sendsChecksummedFramesAndSkipsTheEcho() throws Exception {
		// on the shared line the host hears its own frame first, then the answer to address 1
		byte[] echo = bytes(0x02, 0x00, 0x01, 0xFE, 0xFF);
		byte[] ack = bytes(0x01, 0x00, 0x02, 0x00, 0xFD);
		byte[] answer = bytes(0x01, 0x02, 0x02, 0x00, 0x10, 0x20, 0xCB);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Input is consumed in order, with each transactCommand reading one echo and one reply, so
		// the echo is placed before each reply. The ack reply sums to 0x01+0x00+0x02+0x00+0xFD =
		// 0x100, which is 0 modulo 256, and its third byte, 2, is what getSrcAddr returns.
		CCTalkProtocol protocol = new CCTalkProtocol(port(written, concat(echo, ack, echo, answer)), 2);

		Message poll = protocol.transactCommand(0xFE);
		// simple poll to address 2: all bytes add up to 0 modulo 256
		assertArrayEquals(echo, written.toByteArray());
		assertTrue(poll.isOk());
		assertEquals(2, poll.getSrcAddr());

		Message withData = protocol.transactCommand(0xFE);
		assertArrayEquals(bytes(0x10, 0x20), withData.getPayload());

		written.reset();
		protocol.sendMessage(0xE7, bytes(0xFF, 0xFF));
		int sum = 0;
		for (byte b : written.toByteArray())
			sum += b & 0xFF;
		assertEquals(0, sum % 256);
		// Seven bytes are the five bytes of a frame without data, as in the echo, plus the two
		// data bytes.
		assertEquals(7, written.size());
	}
}
