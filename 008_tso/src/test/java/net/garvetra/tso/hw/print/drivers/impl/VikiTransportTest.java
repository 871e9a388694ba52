/*
 * Tests VikiTransport framing and reply parsing over a mocked port. A request goes out as 0x05
 * followed by a frame of STX, "PIRI0", the command in hex, FS-separated parameters, ETX and an LRC
 * written as two hex characters. Replies are checked for error code parsing and for refusal of a
 * non-hex command id, of a wrong LRC and of a password that is not four characters long.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import net.garvetra.tso.hw.print.drivers.impl.VikiTransport.Message;

public class VikiTransportTest {

	@Test
	public void framesCommandsWithHexCodesAndLrc() throws Exception {
		// answer: STX, packet id, command "21", code "00", fields separated by FS, ETX, LRC in hex
		byte[] answer = withLrc(concat(bytes(0x02), "021".getBytes(), "00".getBytes(), "a".getBytes(), bytes(0x1C), "b".getBytes(), bytes(0x03)));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The mock sends one 0x06 byte before the answer frame; the written stream holds only 0x05
		// and the frame.
		VikiTransport transport = new VikiTransport(port(written, concat(bytes(0x06), answer)));

		Message response = transport.sendMessage(new Message(0x21, "1", "X"));

		byte[] frame = withLrc(concat(bytes(0x02), "PIRI0".getBytes(), "21".getBytes(), "1".getBytes(), bytes(0x1C), "X".getBytes(), bytes(0x03)));
		assertArrayEquals(concat(bytes(0x05), frame), written.toByteArray());
		assertEquals(0, response.getResponseCode());
		// The answer carries the two fields "a" and "b", so getParam indexes from 0. Asking for
		// index 2, past the count, yields an empty string rather than an exception.
		assertEquals(2, response.getParamsCount());
		assertEquals("b", response.getParam(1));
		assertEquals("", response.getParam(2));

		// an error code comes back in the response; a broken hex digit is refused
		byte[] error = withLrc(concat(bytes(0x02), "021".getBytes(), "0B".getBytes(), bytes(0x03)));
		// The code "0B" is read as hex, giving 11.
		assertEquals(0x0B, new VikiTransport(port(new ByteArrayOutputStream(), concat(bytes(0x06), error))).sendMessage(new Message(0x21)).getResponseCode());
		// 'Z' is not a hex digit, so reading the command id fails with an IOException.
		byte[] broken = withLrc(concat(bytes(0x02), "0Z1".getBytes(), "00".getBytes(), bytes(0x03)));
		try {
			new VikiTransport(port(new ByteArrayOutputStream(), concat(bytes(0x06), broken))).sendMessage(new Message(0x21));
			fail("a command id that is no hex must be refused");
		} catch (IOException e) {
		}
		try {
			// The constructor refuses the three-character password before any I/O, so the empty
			// input is never read.
			new VikiTransport(port(new ByteArrayOutputStream(), new byte[0]), "PIR");
			fail("the password has four characters");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test(expected = IOException.class)
	public void answerWithAWrongLrcIsRefused() throws Exception {
		byte[] answer = withLrc(concat(bytes(0x02), "021".getBytes(), "00".getBytes(), "12".getBytes(), bytes(0x03)));
		// Flipping the low bit of the last LRC character makes the two hex characters no longer
		// match the XOR of the frame.
		answer[answer.length - 1] ^= 0x01;
		new VikiTransport(port(new ByteArrayOutputStream(), concat(bytes(0x06), answer))).sendMessage(new Message(0x21, "1"));
	}

	/**
	 * The LRC is the XOR of every byte after STX, ETX included, appended as two upper-case hex
	 * characters. For example, a frame holding only STX and ETX (0x03) gets "03".
	 */
	private static byte[] withLrc(byte[] frame) {
		int lrc = 0;
		for (int i = 1; i < frame.length; i++)
			lrc ^= frame[i] & 0xFF;
		return concat(frame, String.format("%02X", lrc).getBytes());
	}
}
