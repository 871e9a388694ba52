package net.garvetra.tso.hw.acquiring;

/**
 * Failure of an operation on the POS terminal or of its link to the processing host.
 */
public class AcquiringException extends Exception {
	public AcquiringException(String message) {super(message);}
	public AcquiringException(String message, Throwable cause) {super(message, cause);}

	/**
	 * The terminal could not reach its processing host.
	 */
	public static class NoConnectionToHostException extends AcquiringException {
		public NoConnectionToHostException(String message) {super(message);}
	}

	/**
	 * The terminal refused or failed the settlement (close of the day).
	 */
	public static class SettlementException extends AcquiringException {
		public SettlementException(String message) {super(message);}
	}
}
