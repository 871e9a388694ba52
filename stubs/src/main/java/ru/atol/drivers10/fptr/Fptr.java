// Stand-in for the fiscal register vendor's driver library (not available here): keeps settings and parameters; with no register attached every device call fails with a connection error.
package ru.atol.drivers10.fptr;

import java.util.HashMap;
import java.util.Map;

public class Fptr {
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NO_CONNECTION = 2;

	private final Map<Integer, Object> params = new HashMap<>();
	private String settings;
	private boolean opened;
	private int errorCode;
	private String errorDescription = "";

	public String version() {
		// Fixed text, where the real driver returns its own version.
		return "stand-in";
	}

	public int setSettings(String settings) {
		this.settings = settings;
		return ok();
	}

	public void setParam(int param, int value) {
		params.put(param, value);
	}

	public void setParam(int param, double value) {
		params.put(param, value);
	}

	public void setParam(int param, boolean value) {
		params.put(param, value);
	}

	public void setParam(int param, String value) {
		params.put(param, value);
	}

	public void setParam(int param, byte[] value) {
		params.put(param, value);
	}

	public void resetParams() {
		params.clear();
	}

	/**
	 * Gives back only what setParam stored, else 0, where the real driver returns the results of
	 * the last device command.
	 */
	public long getParamInt(int param) {
		Object v = params.get(param);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	public boolean getParamBool(int param) {
		Object v = params.get(param);
		return v instanceof Boolean && (Boolean) v;
	}

	public String getParamString(int param) {
		Object v = params.get(param);
		return v == null ? "" : v.toString();
	}

	public int errorCode() {
		return errorCode;
	}

	public String errorDescription() {
		return errorDescription;
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * No register is attached to this machine, so the connection named by the settings fails.
	 */
	public int open() {
		opened = false;
		return fail();
	}

	public int close() {
		opened = false;
		return ok();
	}

	public void destroy() {
		opened = false;
		params.clear();
	}

	public int queryData() { return device(); }
	public int fnQueryData() { return device(); }
	public int beep() { return device(); }
	public int checkDocumentClosed() { return device(); }
	public int cancelReceipt() { return device(); }
	public int clearPictures() { return device(); }
	public int uploadPixelBufferMemory() { return device(); }
	public int openDrawer() { return device(); }
	public int operatorLogin() { return device(); }
	public int report() { return device(); }
	public int openShift() { return device(); }
	public int printBarcode() { return device(); }
	public int printPictureByNumber() { return device(); }
	public int printPixelBuffer() { return device(); }
	public int printText() { return device(); }
	public int lineFeed() { return device(); }
	public int cut() { return device(); }
	public int openReceipt() { return device(); }
	public int payment() { return device(); }
	public int registration() { return device(); }
	public int closeReceipt() { return device(); }

	/**
	 * Sends nothing: opened stays false, so each command fails, where the real driver runs the
	 * command on the register.
	 */
	private int device() {
		return opened ? ok() : fail();
	}

	private int ok() {
		errorCode = ERROR_NONE;
		errorDescription = "";
		return 0;
	}

	private int fail() {
		errorCode = ERROR_NO_CONNECTION;
		errorDescription = "No connection to the device (" + settings + ")";
		return -1;
	}
}
