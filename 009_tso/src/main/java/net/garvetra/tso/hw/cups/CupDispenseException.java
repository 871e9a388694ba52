/*
 * Checked exception that carries the reason a cup dispense failed.
 */
package net.garvetra.tso.hw.cups;

public class CupDispenseException extends Exception {
	public CupDispenseException(String msg) {
		super(msg);
	}
}
