/*
 * Tests CCNETProtocol against a mocked serial port that replays canned device bytes and records
 * everything the driver writes. One test checks the CRC-16 helper and a POLL round trip whose
 * answer has junk in front of its start byte. It also checks that the answer is acknowledged. The
 * other test feeds a frame whose CRC does not match and expects a CCNetException, with a negative
 * acknowledgement written after the command.
 */
package net.garvetra.tso.hw.cashin.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import net.garvetra.tso.hw.cashin.drivers.impl.CCNETProtocol.CCNetException;
import net.garvetra.tso.hw.cashin.drivers.impl.CCNETProtocol.Command;

public class CCNETProtocolTest {

	@Test
	public void exchangesFramesAndAcknowledgesAnswers() throws Exception {
		// CRC-16 of the protocol (reflected 0x8408, seed 0): the standard check value
		assertEquals(0x2189, CCNETProtocol.calcCrc16(0, "123456789".getBytes("ASCII")));

		// the validator answers POLL with state 0x14 (idling) and junk before STX
		int crc = CCNETProtocol.calcCrc16(0, bytes(0x02, 0x03, 0x07, 0x14, 0x00));
		// The CRC is appended low byte first. The leading 0xFF must be skipped by the reader while
		// it looks for the start byte.
		byte[] answer = bytes(0xFF, 0x02, 0x03, 0x07, 0x14, 0x00, crc & 0xFF, crc >> 8);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		CCNETProtocol protocol = new CCNETProtocol(port(written, answer));

		Command response = protocol.transactCommand(protocol.createCommand(CCNETProtocol.COMMAND_POLL, null));

		// After the length byte, the answer's first byte comes back as the command and the byte
		// before the CRC as the only data byte.
		assertEquals(0x14, response.getCmd());
		assertArrayEquals(bytes(0x00), response.getCmdData());
		// POLL then ACK for the answer
		assertArrayEquals(bytes(0x02, 0x03, 0x06, 0x33, 0xDA, 0x81, 0x02, 0x03, 0x06, 0x00, 0xC2, 0x82), written.toByteArray());
	}

	@Test
	public void answersCorruptFramesWithNack() throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// These are the bytes of the ACK frame written in the first test, with the CRC's high byte
		// changed from 0x82 to 0x83, so the check fails.
		CCNETProtocol protocol = new CCNETProtocol(port(written, bytes(0x02, 0x03, 0x06, 0x00, 0xC2, 0x83)));
		try {
			protocol.transactCommand(protocol.createCommand(CCNETProtocol.COMMAND_RESET, null));
			fail("a wrong CRC must be rejected");
		} catch (CCNetException e) {
		}
		byte[] reset = bytes(0x02, 0x03, 0x06, 0x30, 0x41, 0xB3);
		byte[] nack = bytes(0x02, 0x03, 0x06, 0xFF);
		int crc = CCNETProtocol.calcCrc16(0, nack);
		// The RESET frame is followed by the NACK frame with its computed CRC appended low byte
		// first, and no ACK is written.
		assertArrayEquals(concat(reset, nack, bytes(crc & 0xFF, crc >> 8)), written.toByteArray());
	}
}
