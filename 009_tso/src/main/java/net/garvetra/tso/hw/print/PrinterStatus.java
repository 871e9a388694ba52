package net.garvetra.tso.hw.print;

/** Possible printer statuses */
public enum PrinterStatus {

	/** Printer is ready to work */
	ok,
	/** Printer is out of paper */
	outOfPaper,
	/** Hardware problem */
	hardwareError,
	/** 24 hours shift expired, need Z-report to continue */
	shiftExpired,
	/** Printer wasn't paid (in case of some cloud printers) */
	notPaid,
	/** Unable to check status */
	ioError;

	/** Value is in OK status */
	public boolean isOk() {
		// Only ok passes; shiftExpired, notPaid and ioError all count as not ready.
		return this == ok;
	}

}
