package net.garvetra.tso.hw.print.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AtolV2TransportTest {

	@Test
	public void exchangesEscapedFramesWithLrc() throws Exception {
		// the device: ACK to ENQ, ACK to the frame, ENQ for its answer, a frame with a wrong LRC,
		// the same frame with the right one, EOT
		byte[] answer = bytes(0x02, 0x55, 0x00, 0x10, 0x03, 0x03, 0x00);
		answer[6] = (byte) (0x55 ^ 0x00 ^ 0x10 ^ 0x03 ^ 0x03);
		byte[] corrupt = answer.clone();
		corrupt[6] ^= 0x01;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		AtolV2Transport transport = new AtolV2Transport(port(written, concat(bytes(0x06, 0x06, 0x05), corrupt, answer, bytes(0x04))), 30);

		AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(0x45, bytes(0x03, 0x10)));

		// STX, password 0030 in BCD, command, data with 0x03 and 0x10 escaped by 0x10, ETX, LRC
		// over everything after STX
		byte[] frame = bytes(0x02, 0x00, 0x30, 0x45, 0x10, 0x03, 0x10, 0x10, 0x03, 0x00);
		int lrc = 0;
		for (int i = 1; i < frame.length - 1; i++)
			lrc ^= frame[i];
		frame[frame.length - 1] = (byte) lrc;
		// ENQ, frame, EOT, ACK to the device ENQ, NAK to the corrupt answer, ACK to the good one
		assertArrayEquals(concat(bytes(0x05), frame, bytes(0x04, 0x06, 0x15, 0x06)), written.toByteArray());
		assertEquals(0x55, response.getCommand());
		// the escaped 0x03 is data; the command byte stays in front of the data
		assertArrayEquals(bytes(0x55, 0x00, 0x03), response.getData());
		assertEquals(0, response.getErrorCode());
	}
}
