/*
 * Checks OmniTransport's tagged message coding and its ACK/EOT exchange over a mocked serial port.
 * After STX, tags are written as name=value fields each closed by FS (0x1C), with a two-byte
 * length in front, and a binary value carries its byte count in the name. transact sends the
 * request, expects ACK, takes the reply and answers ACK; an EOT where ACK is expected ends the
 * exchange with an OmniException.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport.OmniException;
import net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport.OmniMessage;
import net.garvetra.tso.hw.acquiring.drivers.impl.OmniTransport.TaggedMessage;

public class OmniTransportTest {

	@Test
	public void encodesAndParsesTaggedFields() throws Exception {
		TaggedMessage msg = new TaggedMessage();
		msg.addTag("000", "1");
		// The expected length 0x0F counts from STX on: 1 + 5 ("000=1") + 1 + 4 ("K:3=") + 3 + 1 =
		// 15, not the two length bytes.
		msg.addTag("K", bytes(0x1C, '=', 0x01));
		// two-byte length, STX, name=value FS, binary value named with its length
		assertArrayEquals(concat(bytes(0x00, 0x0F, 0x02), "000=1".getBytes(), bytes(0x1C), "K:3=".getBytes(), bytes(0x1C, '=', 0x01, 0x1C)),
				msg.toBytes());

		// parse takes the message without its length prefix, that is bytes 2 to 17 of the 17-byte
		// frame.
		TaggedMessage parsed = (TaggedMessage) OmniMessage.parse(java.util.Arrays.copyOfRange(msg.toBytes(), 2, 17));
		assertEquals(Long.valueOf(1), parsed.getLongValue("000"));
		assertArrayEquals(bytes(0x1C, '=', 0x01), parsed.getBinaryValue("K"));
		// An absent tag reads as null.
		assertNull(parsed.getStringValue("001"));
		// A lone 0x06 parses to the shared ACK instance itself.
		assertSame(OmniMessage.ACK, OmniMessage.parse(bytes(0x06)));
		// Each of these must throw: empty input, a lone 0x07, text without STX, and a binary tag
		// that declares 9 bytes where only 2 follow.
		for (byte[] wrong : new byte[][] { bytes(), bytes(0x07), bytes('A', 'B'), concat(bytes(0x02), "K:9=ab".getBytes()) }) {
			try {
				OmniMessage.parse(wrong);
				fail("must be rejected: " + new String(wrong));
			} catch (OmniException e) {
			}
		}
	}

	@Test
	public void transactsWithAckAndAnswersTheReply() throws Exception {
		TaggedMessage reply = new TaggedMessage();
		reply.addTag("039", "00");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The mocked device answers ACK, then the reply, then EOT.
		OmniTransport transport = new OmniTransport(port(written, concat(OmniMessage.ACK.toBytes(), reply.toBytes(), OmniMessage.EOT.toBytes())));
		TaggedMessage request = new TaggedMessage();
		request.addTag("000", "1");

		TaggedMessage response = transport.transact(request, 1000);

		assertEquals("00", response.getStringValue("039"));
		// After the request the host answers with ACK, and that control byte is framed with its
		// own two-byte length 0x00, 0x01.
		assertArrayEquals(concat(request.toBytes(), bytes(0x00, 0x01, 0x06)), written.toByteArray());
		written.reset();
		// The second exchange meets the EOT still queued from the canned input where it expects
		// ACK.
		try {
			transport.transact(request, 1000);
			fail("EOT instead of ACK ends the exchange");
		} catch (OmniException e) {
		}
		// the exchange is closed with EOT
		assertArrayEquals(concat(request.toBytes(), bytes(0x00, 0x01, 0x04)), written.toByteArray());
	}
}
