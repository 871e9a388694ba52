package net.garvetra.tso;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComponent;

/**
 * Helpers shared by the kiosk, the Configurator and the drivers: server date formats, hex and
 * little-endian bytes, input patterns, config secrets, streams and reflection.
 */
public class Utils {

	/** Server date and time without zone, e.g. 2024-05-01 13:45:00. */
	private static final String SERVER_SHORT_TIME = "yyyy-MM-dd HH:mm:ss";
	/** Server date and time with zone offset, e.g. 2024-05-01 13:45:00+03. */
	private static final String SERVER_SHORT_TIME_TZ = "yyyy-MM-dd HH:mm:ssX";

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Two values of one type. */
	public static class Pair<T> {
		private final T first;
		private final T second;

		public Pair(T first, T second) {
			this.first = first;
			this.second = second;
		}

		public T getFirst() {
			return first;
		}

		public T getSecond() {
			return second;
		}

		/** Equal by both values: pairs are keys of sets and maps (a SKU's modifier values). */
		@Override
		public boolean equals(Object o) {
			return o instanceof Pair && java.util.Objects.equals(first, ((Pair<?>) o).first)
					&& java.util.Objects.equals(second, ((Pair<?>) o).second);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(first, second);
		}
	}

	// ---- dates ----

	public static String formatServerShortTime(Date date) {
		return new SimpleDateFormat(SERVER_SHORT_TIME).format(date);
	}

	public static Date parseServerShortDate(String text) throws ParseException {
		if (text == null)
			throw new ParseException("no date", 0);
		return new SimpleDateFormat(SERVER_SHORT_TIME).parse(text);
	}

	public static String formatServerShortDateWithTZ(Date date) {
		return new SimpleDateFormat(SERVER_SHORT_TIME_TZ).format(date);
	}

	public static Date parseServerShortDateWithTZ(String text) throws ParseException {
		if (text == null)
			throw new ParseException("no date", 0);
		return new SimpleDateFormat(SERVER_SHORT_TIME_TZ).parse(text);
	}

	/** A server date as the local short date and time; the text itself when it can't be read. */
	public static String formattedShortDate(String serverDate) {
		try {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(parseServerShortDate(serverDate));
		} catch (ParseException e) {
			return serverDate == null ? "" : serverDate;
		}
	}

	/** HTTP date (If-Modified-Since). */
	public static String formatRFC822Date(Date date) {
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(date);
	}

	public static void toStartOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static void toEndOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}

	// ---- currency ----

	/** The currency of an ISO 4217 numeric code (the back-end's currency_id). */
	public static Currency getCurrency(int numericCode) {
		for (Currency c : Currency.getAvailableCurrencies()) {
			if (c.getNumericCode() == numericCode)
				return c;
		}
		throw new IllegalArgumentException("Unknown currency code " + numericCode);
	}

	// ---- hex and bytes ----

	/** Upper-case hex digit of the low 4 bits. */
	public static char toHex(int value) {
		return HEX[value & 0x0F];
	}

	public static String toHex(byte[] data) {
		return toHex(data, " ");
	}

	/** Hex of the bytes, the separator (none when null) between them. */
	public static String toHex(byte[] data, String separator) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0 && separator != null)
				sb.append(separator);
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** Value of a hex digit, -1 when the character is none. */
	public static int hexDigit(char ch) {
		return Character.digit(ch, 16);
	}

	public static byte[] fromHex(String hex) {
		String s = hex.replaceAll("\\s", "");
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) ((hexDigit(s.charAt(2 * i)) << 4) | hexDigit(s.charAt(2 * i + 1)));
		}
		return result;
	}

	public static byte[] toBytesLE(int value) {
		byte[] result = new byte[4];
		for (int i = 0; i < 4; i++)
			result[i] = (byte) (value >> (8 * i));
		return result;
	}

	public static byte[] toBytesLE(long value) {
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++)
			result[i] = (byte) (value >> (8 * i));
		return result;
	}

	public static long longFromBytesLE(byte[] data) {
		long result = 0;
		for (int i = Math.min(8, data.length) - 1; i >= 0; i--)
			result = (result << 8) | (data[i] & 0xFF);
		return result;
	}

	/** MD5 of the bytes as upper-case hex. */
	public static String md5(byte[] data) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(data), null);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- config secrets ----

	/** Encodes a secret for main.xml; {@link #decrypt(String)} gives the bytes back. */
	public static String encrypt(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decrypt(String text) {
		if (text == null)
			return new byte[0];
		return Base64.getDecoder().decode(text.trim());
	}

	// ---- input patterns: '#' and '?' are input slots, other characters are shown as they are ----

	private static boolean isSlot(char ch) {
		return ch == '#' || ch == '?';
	}

	public static int getPatternSymbolsCount(String pattern) {
		int n = 0;
		for (int i = 0; i < pattern.length(); i++) {
			if (isSlot(pattern.charAt(i)))
				n++;
		}
		return n;
	}

	/**
	 * The pattern filled with the text: [0] the part up to the last entered character, [1] the rest
	 * of the pattern (empty once every slot is filled). Without text the default text is the rest.
	 */
	public static String[] splitPatternText(String pattern, String text, String defaultText) {
		if (text == null)
			text = "";
		if (pattern == null || pattern.isEmpty())
			return new String[] {text, text.isEmpty() && defaultText != null ? defaultText : ""};
		if (text.isEmpty() && defaultText != null && !defaultText.isEmpty())
			return new String[] {"", defaultText};
		StringBuilder entered = new StringBuilder();
		int t = 0;
		int i = 0;
		for (; i < pattern.length() && t < text.length(); i++) {
			char ch = pattern.charAt(i);
			entered.append(isSlot(ch) ? text.charAt(t++) : ch);
		}
		return new String[] {entered.toString(), pattern.substring(i)};
	}

	/** The pattern with its slots filled by the value. */
	public static String mergePatternAndValue(String pattern, String value) {
		if (pattern == null || pattern.isEmpty())
			return value;
		String[] parts = splitPatternText(pattern, value, null);
		return parts[0] + parts[1];
	}

	/** The characters of a merged text that stand in the pattern's slots. */
	public static String extractValueFromMergedPattern(String pattern, String merged) {
		if (pattern == null || pattern.isEmpty() || merged == null)
			return merged;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pattern.length() && i < merged.length(); i++) {
			if (isSlot(pattern.charAt(i)))
				sb.append(merged.charAt(i));
		}
		return sb.toString();
	}

	public static String createPasswordText(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; text != null && i < text.length(); i++)
			sb.append('*');
		return sb.toString();
	}

	// ---- streams ----

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	/** Copies a text stream with its CR LF line ends turned into LF. */
	public static void copyFixCRLF(InputStream in, OutputStream out) throws IOException {
		int prev = -1;
		int ch;
		while ((ch = in.read()) != -1) {
			if (prev == '\r' && ch != '\n')
				out.write('\r');
			if (ch != '\r')
				out.write(ch);
			prev = ch;
		}
		if (prev == '\r')
			out.write('\r');
	}

	// ---- windows, components, reflection ----

	public static void centerWindow(Window window) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
	}

	/** A click on the component or any child fires the listener with the command. */
	public static void setClickListenerForAll(Component component, String command, ActionListener listener) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				listener.actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, command));
			}
		});
		if (component instanceof JComponent) {
			for (Component c : ((JComponent) component).getComponents())
				setClickListenerForAll(c, command, listener);
		}
	}

	/** Sets a field whatever its access modifier. */
	public static void setPrivelegedValue(Object target, Field field, Object value) {
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
