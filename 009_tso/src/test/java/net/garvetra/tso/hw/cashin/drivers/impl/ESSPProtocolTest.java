/*
 * Checks ESSPProtocol framing and its encrypted layer against a mocked serial port. A frame is
 * 0x7F, a sequence/address byte, a length, data and a CRC-16, and any 0x7F inside is doubled. Each
 * new command toggles the sequence bit, and a corrupt reply makes the same frame go out again,
 * three times in all before an error. Secure commands travel as 0x7E plus AES blocks once a key is
 * set.
 */
package net.garvetra.tso.hw.cashin.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import net.garvetra.tso.hw.cashin.drivers.impl.ESSPProtocol.ESSPException;
import net.garvetra.tso.hw.cashin.drivers.impl.ESSPProtocol.Response;

public class ESSPProtocolTest {

	@Test
	public void framesCommandsWithCrcStuffingAndSequence() throws Exception {
		// CRC-16 of the protocol (poly 0x8005, seed 0xFFFF): the standard check value
		byte[] check = "123456789".getBytes("ASCII");
		assertEquals(0xAEE7, ESSPProtocol.calcCrc16(check, 0, check.length));

		// SYNC to slave 0 goes with the sequence bit set; the reply OK is read back
		byte[] okReply = ESSPProtocol.createFrame(0x80, bytes(0xF0));
		// a reply whose data holds 0x7F comes stuffed and is read as one byte
		byte[] stuffedReply = ESSPProtocol.createFrame(0x00, bytes(0xF0, 0x7F, 0x01));
		// 1 (STX) + 2 (sequence, length) + 3 data + 2 CRC + 1 for the doubled 0x7F = 9 bytes.
		assertEquals(stuffedReply.length, 1 + 2 + 3 + 2 + 1);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		ESSPProtocol protocol = new ESSPProtocol(port(written, concat(okReply, stuffedReply)), 0);

		Response sync = protocol.transactCommand(0x11);
		assertTrue(sync.isOk());
		// SYNC goes as STX, 0x80 (sequence bit set, slave 0), length 1, command 0x11, then the CRC
		// low byte first.
		assertArrayEquals(bytes(0x7F, 0x80, 0x01, 0x11, 0x65, 0x82), written.toByteArray());

		written.reset();
		Response poll = protocol.transactCommand(0x07);
		assertTrue(poll.isOk());
		// The status byte 0xF0 is not part of getData, and the stuffed 0x7F comes back once.
		assertArrayEquals(bytes(0x7F, 0x01), poll.getData());
		// the next command toggles the sequence bit off
		assertEquals(0x00, written.toByteArray()[1]);
		// readFrame yields the data field without stuffing, so after the 0xF0 status come 0x7F and
		// 0x01.
		assertArrayEquals(bytes(0x7F, 0x01), Arrays.copyOfRange(ESSPProtocol.readFrame(new ByteArrayInputStream(stuffedReply)), 1, 3));
	}

	@Test
	public void resendsTheSameFrameOnCorruptReplyAndGivesUp() throws Exception {
		byte[] reply = ESSPProtocol.createFrame(0x80, bytes(0xF0));
		// Flipping the low bit of the last CRC byte makes every copy fail its check.
		reply[reply.length - 1] ^= 0x01;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// One copy of the bad reply for each attempt.
		ESSPProtocol protocol = new ESSPProtocol(port(written, concat(reply, reply, reply)), 0);
		try {
			protocol.transactCommand(0x11);
			fail("corrupt replies must not be accepted");
		} catch (ESSPException e) {
			assertEquals("CRC error", e.getMessage());
		}
		byte[] frame = bytes(0x7F, 0x80, 0x01, 0x11, 0x65, 0x82);
		// All three attempts are byte-identical, sequence bit included, so a resend does not
		// toggle it.
		assertArrayEquals(concat(frame, frame, frame), written.toByteArray());
	}

	@Test
	public void secureCommandsTravelEncrypted() throws Exception {
		byte[] negotiated = bytes(1, 2, 3, 4, 5, 6, 7, 8);
		// The 16-byte AES key is a fixed 8-byte first half followed by the 8 negotiated bytes, the
		// same key the protocol must build from setEncryptionKey.
		byte[] key = concat(bytes(0x67, 0x45, 0x23, 0x01, 0x67, 0x45, 0x23, 0x01), negotiated);

		// the device answers OK with one data byte, encrypted with packet count 1
		byte[] plainReply = new byte[16];
		// Plain block layout: byte 0 is the data length (2), bytes 1 to 4 the packet count (1),
		// then the data (0xF0 status, 0x2A), zero packing, and the CRC in bytes 14 and 15.
		plainReply[0] = 2;
		plainReply[1] = 1;
		plainReply[5] = (byte) 0xF0;
		plainReply[6] = 0x2A;
		// CRC over the first 14 bytes, stored low byte first.
		int crc = ESSPProtocol.calcCrc16(plainReply, 0, 14);
		plainReply[14] = (byte) (crc & 0xFF);
		plainReply[15] = (byte) (crc >> 8);
		// 0x7E in front of the cipher block marks the data as encrypted.
		byte[] replyData = concat(bytes(0x7E), aes(Cipher.ENCRYPT_MODE, key, plainReply));

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		ESSPProtocol protocol = new ESSPProtocol(port(written, ESSPProtocol.createFrame(0x80, replyData)), 0);
		try {
			// Without a key the secure call fails with ESSPException.
			protocol.transactSecureCommand(0x0C);
			fail("no key, no secure command");
		} catch (ESSPException e) {
		}
		protocol.setEncryptionKey(negotiated);
		// This first secure command goes with packet count 0, and the reply carrying count 1 is
		// accepted.
		Response response = protocol.transactSecureCommand(0x3B, 0x01, bytes(0x10, 0x20));

		assertTrue(response.isOk());
		assertArrayEquals(bytes(0x2A), response.getData());
		// the command went as STEX plus one AES block: length 4, count 0, the command, packing, CRC
		byte[] sentData = ESSPProtocol.readFrame(new ByteArrayInputStream(written.toByteArray()));
		assertEquals(0x7E, sentData[0] & 0xFF);
		// One 0x7E byte plus one 16-byte block; the length 4 covers the command and its three
		// argument bytes.
		assertEquals(17, sentData.length);
		byte[] plain = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(sentData, 1, 17));
		assertArrayEquals(bytes(4, 0, 0, 0, 0, 0x3B, 0x01, 0x10, 0x20), Arrays.copyOf(plain, 9));
		assertEquals(ESSPProtocol.calcCrc16(plain, 0, 14), (plain[14] & 0xFF) | ((plain[15] & 0xFF) << 8));
	}

	/**
	 * ECB without padding, so the data must be whole 16-byte blocks, as both blocks here are.
	 */
	private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
