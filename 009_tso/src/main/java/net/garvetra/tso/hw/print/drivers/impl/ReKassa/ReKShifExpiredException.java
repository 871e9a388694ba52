/*
 * Checked exception that only carries a message, so callers must catch it or declare it.
 */
package net.garvetra.tso.hw.print.drivers.impl.ReKassa;

public class ReKShifExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReKShifExpiredException(String msg) {
		super(msg);
	}
}
