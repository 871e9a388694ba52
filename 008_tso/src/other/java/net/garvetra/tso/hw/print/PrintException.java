/*
 * Checked exception for print failures, with subclasses for running out of paper and for device
 * error codes.
 */
package net.garvetra.tso.hw.print;

@SuppressWarnings("serial")
public class PrintException extends Exception {
	public PrintException(String message, Throwable cause) {
		super(message, cause);
	}
	public PrintException(String message) {
		super(message);
	}
	public static class OutOfPaper extends PrintException {
		public OutOfPaper(String message) {
			super(message);
		}
	}
	public static class KKMErrorException extends PrintException {
		private int code;
		public KKMErrorException(int code, String description) {
			// The code is shown as two uppercase hex digits, e.g. 10 becomes "0A", before the
			// description; getCode keeps the number.
			super(String.format("Ошибка %02X: %s", code, description));
			this.code = code;
		}
		public int getCode() { return code; }
	}
}
