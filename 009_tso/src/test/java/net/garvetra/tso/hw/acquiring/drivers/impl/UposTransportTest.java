package net.garvetra.tso.hw.acquiring.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

import net.garvetra.tso.hw.acquiring.drivers.impl.UposTransport.CommandCode;
import net.garvetra.tso.hw.acquiring.drivers.impl.UposTransport.MasterCallResponse;
import net.garvetra.tso.hw.acquiring.drivers.impl.UposTransport.Message;

public class UposTransportTest {

	@Test
	public void longMessagesGoInCheckedFramesAndAreJoinedAgain() throws Exception {
		// CRC-16 with polynomial 0x1021 and seed 0xFFFF: the standard check value
		byte[] check = "123456789".getBytes();
		assertEquals(0x29B1, UposTransport.calcCrc(check, 0, check.length));

		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Message sent = new MasterCallResponse(5, CommandCode.MasterCall, 1, 2, data);

		// the terminal acknowledges the first frame with ACK and the last with EOT
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		assertTrue(new UposTransport(port(wire, bytes(0x06, 0x04))).send(sent));
		byte[] frames = wire.toByteArray();
		// STX '#' Base64 of (id, length, payload, CRC low, CRC high) ETX; the first id carries 0x80
		int etx = indexOf(frames, 0x03);
		byte[] inner = Base64.getDecoder().decode(Arrays.copyOfRange(frames, 2, etx));
		assertEquals(0x02, frames[0]);
		assertEquals('#', frames[1]);
		assertEquals(0x80, inner[0] & 0xFF);
		assertEquals(180, inner[1] & 0xFF);
		int crc = UposTransport.calcCrc(inner, 0, inner.length - 2);
		assertArrayEquals(bytes(crc & 0xFF, crc >> 8), Arrays.copyOfRange(inner, inner.length - 2, inner.length));

		// the other side answers ACK and EOT and gets the whole message back
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		Message received = new UposTransport(port(answers, frames)).receiveMessage(1);
		assertArrayEquals(bytes(0x06, 0x04), answers.toByteArray());
		assertEquals(CommandCode.MasterCall, received.getCode());
		assertEquals(5, received.getCounter());
		assertArrayEquals(sent.getBody(), received.getBody());

		// a frame with a spoilt CRC is answered with NAK and not taken
		byte[] spoilt = frames.clone();
		spoilt[5] = (byte) (spoilt[5] == 'A' ? 'B' : 'A');
		answers.reset();
		new UposTransport(port(answers, Arrays.copyOf(spoilt, etx + 1))).receiveMessage(1);
		assertArrayEquals(bytes(0x15), answers.toByteArray());
	}

	private static int indexOf(byte[] data, int b) {
		for (int i = 0; i < data.length; i++)
			if (data[i] == b)
				return i;
		return -1;
	}
}
