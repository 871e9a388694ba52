/*
 * States a printer can report; only ok counts as ready to print.
 */
package net.garvetra.tso.hw.print;

/**
 * Printer status
 *
 */
public enum PrinterStatus {
	ok, outOfPaper, hardwareError, shiftExpired, ioError;
	
	public boolean isOk() {
		return this == ok;
	}
}
