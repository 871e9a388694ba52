/*
 * Checks the Utils helpers by round trips and fixed results: phone patterns, encryption, hex,
 * little-endian bytes, MD5, currencies and the server date formats.
 */
package net.garvetra.tso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/**
 * The helpers the kiosk's input fields, config secrets and server dates rest on.
 */
public class UtilsTest {

	@Test
	public void phonePatternSplitMergeAndExtract() {
		String pattern = "+#(###)###-##-##";
		// Each '#' takes one digit: "791" fills the first three, giving the typed part "+7(91" and
		// the rest of the pattern still to show.
		assertArrayEquals(new String[] {"+7(91", "#)###-##-##"}, Utils.splitPatternText(pattern, "791", ""));
		// With nothing typed, the hint takes the place of the remaining pattern.
		assertArrayEquals(new String[] {"", "Phone"}, Utils.splitPatternText(pattern, "", "Phone"));
		assertEquals("", Utils.splitPatternText(pattern, "79123456789", "")[1]);
		assertEquals(11, Utils.getPatternSymbolsCount(pattern));
		String merged = Utils.mergePatternAndValue(pattern, "79123456789");
		assertEquals("+7(912)345-67-89", merged);
		assertEquals("79123456789", Utils.extractValueFromMergedPattern(pattern, merged));
		assertEquals("***", Utils.createPasswordText("abc"));
	}

	@Test
	public void secretsAndBytesRoundTrip() throws Exception {
		byte[] secret = "пароль-1".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(secret, Utils.decrypt(Utils.encrypt(secret)));
		assertEquals("0A FF", Utils.toHex(new byte[] {10, -1}));
		assertArrayEquals(new byte[] {10, -1}, Utils.fromHex("0aff"));
		// An int gives four bytes, lowest first, so 0x0201 becomes 1, 2, 0, 0.
		assertArrayEquals(new byte[] {1, 2, 0, 0}, Utils.toBytesLE(0x0201));
		assertEquals(0x0102030405060708L, Utils.longFromBytesLE(Utils.toBytesLE(0x0102030405060708L)));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.md5("abc".getBytes()));
		assertEquals(978, Utils.getCurrency(978).getNumericCode());
	}

	@Test
	public void serverDatesRoundTrip() throws Exception {
		// The date is cut to whole seconds so equality holds even if the formats drop
		// milliseconds.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		assertEquals(now, Utils.parseServerShortDate(Utils.formatServerShortTime(now)));
		assertEquals(now, Utils.parseServerShortDateWithTZ(Utils.formatServerShortDateWithTZ(now)));
	}
}
