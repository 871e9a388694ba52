/*
 * Checks ArcusTransport's framing and its reader thread without hardware. Packets built by Message
 * and StartMessage are compared byte for byte, and parsed messages are probed for their command,
 * parameters and tags. A mocked serial port feeds a fixed byte sequence to the reader and captures
 * everything the transport writes.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.garvetra.tso.hw.acquiring.drivers.impl.ArcusTransport.Message;
import net.garvetra.tso.hw.acquiring.drivers.impl.ArcusTransport.StartMessage;

public class ArcusTransportTest {

	@Test
	public void framesMessagesAndReadsTheirFields() {
		// start byte, big-endian length, command, ':' and the parameters joined with ':'
		assertArrayEquals(bytes(0x01, 0x00, 0x06, 'P', 'A', ':', '5', ':', 'x'), new Message("PA", 5, "x").getPacket());
		// With no parameters the frame holds only the command, so its length is 2, just as
		// "PA:5:x" above gives 6.
		assertArrayEquals(bytes(0x01, 0x00, 0x02, 'O', 'K'), Message.OK.getPacket());
		// sale of 12.5 in currency 643: fields separated by ESC, closed by two ESC
		assertArrayEquals(concat(bytes(0x01, 0x00, 0x0F, '1', 0x1B, '0', 0x1B, '6', '4', '3', 0x1B), "12.50".getBytes(), bytes(0x1B, 0x1B)),
				new StartMessage(1, 0, Currency.getInstance("RUB"), new BigDecimal("12.5")).getPacket());

		// Parameters are split on ':' after the command and indexed from 0, so index 1 is "b" and
		// index 3 is past the end, giving null. getBinaryParam(1) returns everything from that
		// parameter on, colons included.
		Message msg = new Message("PRINT:a:b:c".getBytes());
		assertEquals("PRINT", msg.getCommand());
		assertEquals("b", msg.getStrParam(1));
		assertNull(msg.getStrParam(3));
		assertArrayEquals("b:c".getBytes(), msg.getBinaryParam(1));

		// SETTAGS carries BER-TLV items: tag 1 "X", tag 3 the RRN
		Message tags = new Message(concat("SETTAGS:".getBytes(), bytes(0x01, 1, 'X', 0x03, 4, '1', '2', '3', '4')));
		// Tag 3's value is the four bytes after its length byte; the absent tag 5 gives null.
		assertArrayEquals("1234".getBytes(), tags.getTag(3));
		assertNull(tags.getTag(5));
	}

	@Test
	public void readerDeliversWholeFramesAndSendsQueuedOnes() throws Exception {
		// The device sends one junk byte, two complete frames, and then a header declaring nine
		// bytes that is followed by only two.
		byte[] device = concat(bytes(0x55), new Message("ENDTR", "0").getPacket(), new Message("PING").getPacket(),
				bytes(0x01, 0x00, 0x09, 'T', 'R'));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		List<String> received = new ArrayList<>();
		ArcusTransport transport = new ArcusTransport();
		// The callback runs on the reader thread, so the list is guarded and waited on under its
		// own lock.
		transport.startReader(port(written, device), m -> {
			synchronized (received) {
				received.add(m.toString());
				received.notifyAll();
			}
		});
		transport.sendMessage(Message.OK);
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
		synchronized (received) {
			while (received.size() < 2 && System.currentTimeMillis() < end)
				received.wait(100);
		}
		// The pause gives the reader time to deliver anything beyond the two expected frames,
		// which the exact list comparison would then catch.
		Thread.sleep(200);
		transport.stopReader();
		// junk before the start byte and the truncated frame are dropped
		assertEquals(List.of("ENDTR:0", "PING"), received);
		assertTrue(written.size() > 0);
		// Only the queued OK goes out; the received frames get no reply written.
		assertArrayEquals(Message.OK.getPacket(), written.toByteArray());
	}
}
