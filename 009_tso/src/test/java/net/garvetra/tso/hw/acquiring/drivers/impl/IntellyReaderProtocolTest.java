/*
 * Tests IntellyReaderProtocol's frame layout and CRC, and how transactMessage picks its answer out
 * of a noisy input stream. A mocked port replays a fixed sequence of junk, unsolicited, pending
 * and foreign-id frames. Each test then checks which frame ends the call, what was written and
 * which exception a FAILURE or a corrupted frame raises. The command ids advance per call,
 * starting at 1.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import com.termt.intellireader.Miscellaneous;
import com.termt.intellireader.misc.device.Device.ReadDeviceInfo;

import net.garvetra.tso.hw.acquiring.drivers.impl.IntellyReaderProtocol.CommandFailedException;
import net.garvetra.tso.hw.acquiring.drivers.impl.IntellyReaderProtocol.MessageType;
import net.garvetra.tso.hw.acquiring.drivers.impl.IntellyReaderProtocol.Module;
import net.garvetra.tso.hw.acquiring.drivers.impl.IntellyReaderProtocol.RawMessage;

public class IntellyReaderProtocolTest {

	@Test
	public void framesMessagesWithLengthAndCrc() {
		// CRC-16/XMODEM: the standard check value
		byte[] check = "123456789".getBytes();
		assertEquals(0x31C3, IntellyReaderProtocol.crc16(check, 0, check.length));

		// Length 5 counts the id, module, type and the two payload bytes; the 'I','R' marker and
		// the length field itself are not included.
		byte[] frame = new RawMessage(7, Module.GUI, MessageType.COMMAND, bytes(0xAA, 0xBB)).toByteArray();
		// 'I','R', length of id, module, type and payload, id, module 10, type 1, payload, CRC high first
		assertArrayEquals(bytes('I', 'R', 0x00, 0x05, 0x07, 0x0A, 0x01, 0xAA, 0xBB), java.util.Arrays.copyOf(frame, 9));
		// The CRC covers the frame from the 'I' marker through the payload, bytes 0 to 8.
		int crc = IntellyReaderProtocol.crc16(frame, 0, 9);
		assertArrayEquals(bytes(crc >> 8, crc & 0xFF), java.util.Arrays.copyOfRange(frame, 9, 11));
	}

	@Test
	public void matchesTheAnswerToTheCommandAndReportsFailures() throws Exception {
		// An empty ReadDeviceInfo request; only its serialized bytes matter here, as the command's
		// payload.
		Miscellaneous cmd = Miscellaneous.newBuilder().mergeReadDeviceInfo(ReadDeviceInfo.newBuilder().build()).build();
		// junk, an info message (id 0), a pending one, an answer to another id, then the answer
		byte[] device = concat(bytes(0x00, 'I', 0x01),
				new RawMessage(0, Module.MISC, MessageType.SUCCESS, bytes(0x01)).toByteArray(),
				new RawMessage(1, Module.MISC, MessageType.PENDING, null).toByteArray(),
				new RawMessage(9, Module.MISC, MessageType.SUCCESS, bytes(0x01)).toByteArray(),
				new RawMessage(1, Module.MISC, MessageType.SUCCESS, null).toByteArray(),
				new RawMessage(2, Module.MISC, MessageType.FAILURE, concat(bytes(0, 0, 0), "No card".getBytes())).toByteArray());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		IntellyReaderProtocol protocol = new IntellyReaderProtocol(port(written, device));

		// The first call uses id 1. It passes over the junk, the id 0 message, the PENDING reply
		// and the answer to id 9, and returns on the SUCCESS for id 1, whose missing payload gives
		// null.
		Object answer = protocol.transactMessage(Module.MISC, MessageType.COMMAND, cmd, 1000, null);

		assertEquals(null, answer);
		// Only the command frame is written; none of the skipped messages gets a reply.
		assertArrayEquals(new RawMessage(1, Module.MISC, MessageType.COMMAND, cmd.toByteArray()).toByteArray(), written.toByteArray());
		try {
			// The second call uses id 2, so the frames still queued end with the FAILURE for it.
			// The text after its three leading zero bytes becomes the exception message.
			protocol.transactMessage(Module.MISC, MessageType.COMMAND, cmd, 1000, null);
			fail("a FAILURE answer must raise");
		} catch (CommandFailedException e) {
			assertEquals("No card", e.getMessage());
		}
	}

	@Test
	public void refusesAnAnswerWhoseCrcDoesNotMatch() throws Exception {
		Miscellaneous cmd = Miscellaneous.newBuilder().mergeReadDeviceInfo(ReadDeviceInfo.newBuilder().build()).build();
		byte[] answer = new RawMessage(1, Module.MISC, MessageType.SUCCESS, bytes(0x01)).toByteArray();
		// one payload byte changed on the line
		answer[7] ^= 0x10;
		IntellyReaderProtocol protocol = new IntellyReaderProtocol(port(new ByteArrayOutputStream(), answer));
		try {
			protocol.transactMessage(Module.MISC, MessageType.COMMAND, cmd, 1000, null);
			fail("a corrupted answer must raise");
		} catch (IOException e) {
			assertEquals("CRC mismatch", e.getMessage());
		}
	}
}
