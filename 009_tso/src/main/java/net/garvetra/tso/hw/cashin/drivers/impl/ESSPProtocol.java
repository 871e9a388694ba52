package net.garvetra.tso.hw.cashin.drivers.impl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.garvetra.tso.hw.SerialDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Low level implementation of the (e)SSP protocol of bill validators.
 * A frame is STX, SEQ/ID, LENGTH, DATA, CRC low, CRC high; every 0x7F after STX is sent twice.
 * The CRC-16 (polynomial 0x8005, seed 0xFFFF) covers SEQ/ID, LENGTH and DATA. The sequence bit
 * (0x80 of SEQ/ID) toggles on every new command and stays the same on a retry; SYNC always
 * goes with the bit set.
 * Secure commands wrap the data as STEX followed by an AES-128 block: eLENGTH, eCOUNT (4 bytes),
 * eDATA, random packing to a multiple of 16 bytes, eCRC.
 */
public class ESSPProtocol {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	public static final int STX = 0x7F;
	public static final int STEX = 0x7E;
	public static final int RESPONSE_OK = 0xF0;
	public static final int CMD_SYNC = 0x11;
	private static final int RETRIES = 3;
	/**
	 * The fixed half of the encryption key, 0x0123456701234567, sent little-endian.
	 */
	private static final long FIXED_KEY = 0x0123456701234567L;

	private SerialPort port;
	private int slaveId;
	private boolean sequence;
	private byte[] key;
	private long counter;
	private SecureRandom random = new SecureRandom();

	public ESSPProtocol(SerialPort port, int slaveId) {
		this.port = port;
		this.slaveId = slaveId;
		try {
			port.enableReceiveTimeout(500);
		} catch (UnsupportedCommOperationException e) {
		}
	}

	/**
	 * Sets the negotiated half of the key (8 bytes, little-endian) and starts the count of
	 * encrypted packets from zero.
	 */
	public synchronized void setEncryptionKey(byte[] negotiatedKey) {
		key = new byte[16];
		for (int i = 0; i < 8; i++) {
			key[i] = (byte) (FIXED_KEY >> (8 * i));
		}
		System.arraycopy(negotiatedKey, 0, key, 8, Math.min(8, negotiatedKey.length));
		counter = 0;
	}

	/**
	 * Sends a command with its parameters (Integer for one byte, byte[] as they are) and returns
	 * the device response.
	 */
	public synchronized Response transactCommand(int cmd, Object... params) throws IOException {
		if (cmd == CMD_SYNC) {
			sequence = false;
		}
		return transact(toData(cmd, params));
	}

	/**
	 * Same as transactCommand, but the command goes encrypted; needs setEncryptionKey first.
	 */
	public synchronized Response transactSecureCommand(int cmd, Object... params) throws IOException {
		if (key == null) {
			throw new ESSPException("Encryption key is not set");
		}
		byte[] wrapped = encrypt(toData(cmd, params));
		Response response = transact(wrapped);
		if (response.getCode() != STEX) {
			return response;
		}
		byte[] all = new byte[response.getData().length + 1];
		all[0] = (byte) STEX;
		System.arraycopy(response.getData(), 0, all, 1, response.getData().length);
		return new Response(decrypt(all));
	}

	private Response transact(byte[] data) throws IOException {
		sequence = !sequence;
		byte[] frame = createFrame(slaveId | (sequence ? 0x80 : 0), data);
		IOException last = null;
		for (int i = 0; i < RETRIES; i++) {
			logger.trace("SSP <- {}", SerialDevice.createDumpString(frame));
			OutputStream os = port.getOutputStream();
			os.write(frame);
			os.flush();
			try {
				byte[] answer = readFrame(port.getInputStream());
				return new Response(answer);
			} catch (ESSPException e) {
				last = e;
			}
		}
		throw last;
	}

	private static byte[] toData(int cmd, Object... params) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(cmd);
		for (Object p : params) {
			if (p instanceof byte[]) {
				bos.write((byte[]) p, 0, ((byte[]) p).length);
			} else {
				bos.write(((Number) p).intValue());
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Builds a stuffed frame for the given SEQ/ID byte and data.
	 */
	public static byte[] createFrame(int seqId, byte[] data) {
		byte[] body = new byte[data.length + 4];
		body[0] = (byte) seqId;
		body[1] = (byte) data.length;
		System.arraycopy(data, 0, body, 2, data.length);
		int crc = calcCrc16(body, 0, data.length + 2);
		body[data.length + 2] = (byte) (crc & 0xFF);
		body[data.length + 3] = (byte) (crc >> 8);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(STX);
		for (byte b : body) {
			bos.write(b);
			if ((b & 0xFF) == STX) {
				bos.write(b);
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Reads one frame and returns its DATA. Bytes before STX are skipped; a doubled 0x7F stands
	 * for one byte. Throws ESSPException on a timeout or a CRC mismatch.
	 */
	public static byte[] readFrame(InputStream is) throws IOException {
		int b;
		do {
			b = is.read();
			if (b == -1) {
				throw new ESSPException("STX timed out");
			}
		} while (b != STX);
		int seqId = readUnstuffed(is);
		int len = readUnstuffed(is);
		byte[] body = new byte[len + 4];
		body[0] = (byte) seqId;
		body[1] = (byte) len;
		for (int i = 2; i < body.length; i++) {
			body[i] = (byte) readUnstuffed(is);
		}
		int crc = (body[len + 2] & 0xFF) | ((body[len + 3] & 0xFF) << 8);
		if (calcCrc16(body, 0, len + 2) != crc) {
			throw new ESSPException("CRC error");
		}
		return Arrays.copyOfRange(body, 2, len + 2);
	}

	private static int readUnstuffed(InputStream is) throws IOException {
		int b = is.read();
		if (b == -1) {
			throw new ESSPException("Frame timed out");
		}
		if (b == STX) {
			int next = is.read();
			if (next != STX) {
				throw new ESSPException("Unexpected STX inside a frame");
			}
		}
		return b;
	}

	/**
	 * CRC-16 with polynomial 0x8005 and seed 0xFFFF, most significant bit first.
	 */
	public static int calcCrc16(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x8000) != 0) {
					crc = ((crc << 1) ^ 0x8005) & 0xFFFF;
				} else {
					crc = (crc << 1) & 0xFFFF;
				}
			}
		}
		return crc;
	}

	private byte[] encrypt(byte[] data) throws ESSPException {
		int plainLen = 1 + 4 + data.length + 2;
		int total = (plainLen + 15) / 16 * 16;
		byte[] block = new byte[total];
		block[0] = (byte) data.length;
		for (int i = 0; i < 4; i++) {
			block[1 + i] = (byte) (counter >> (8 * i));
		}
		System.arraycopy(data, 0, block, 5, data.length);
		byte[] packing = new byte[total - plainLen];
		random.nextBytes(packing);
		System.arraycopy(packing, 0, block, 5 + data.length, packing.length);
		int crc = calcCrc16(block, 0, total - 2);
		block[total - 2] = (byte) (crc & 0xFF);
		block[total - 1] = (byte) (crc >> 8);
		counter++;
		byte[] result = new byte[total + 1];
		result[0] = (byte) STEX;
		System.arraycopy(aes(Cipher.ENCRYPT_MODE, block), 0, result, 1, total);
		return result;
	}

	private byte[] decrypt(byte[] data) throws ESSPException {
		byte[] block = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 1, data.length));
		int crc = (block[block.length - 2] & 0xFF) | ((block[block.length - 1] & 0xFF) << 8);
		if (calcCrc16(block, 0, block.length - 2) != crc) {
			throw new ESSPException("Encrypted CRC error");
		}
		long count = 0;
		for (int i = 0; i < 4; i++) {
			count |= (block[1 + i] & 0xFFL) << (8 * i);
		}
		if (count != counter) {
			throw new ESSPException("Encrypted packet count mismatch");
		}
		counter++;
		int len = block[0] & 0xFF;
		return Arrays.copyOfRange(block, 5, 5 + len);
	}

	private byte[] aes(int mode, byte[] data) throws ESSPException {
		if (data.length % 16 != 0) {
			throw new ESSPException("Incorrect encrypted length");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new ESSPException("Encryption error", e);
		}
	}

	/**
	 * Device answer: the first DATA byte is the response code, the rest its data.
	 */
	public static class Response {
		private int code;
		private byte[] data;

		public Response(byte[] frameData) {
			this.code = frameData.length == 0 ? 0 : frameData[0] & 0xFF;
			this.data = frameData.length == 0 ? new byte[0] : Arrays.copyOfRange(frameData, 1, frameData.length);
		}

		public int getCode() {
			return code;
		}

		public byte[] getData() {
			return data;
		}

		public boolean isOk() {
			return code == RESPONSE_OK;
		}
	}

	public static class ESSPException extends IOException {
		public ESSPException(String message) {
			super(message);
		}

		public ESSPException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
