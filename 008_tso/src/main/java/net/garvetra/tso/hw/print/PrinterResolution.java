package net.garvetra.tso.hw.print;

/**
 * Printer resolution
 *
 */
public enum PrinterResolution {
	HIGH(""), MEDIUM("");
	private String suffix;
	private PrinterResolution(String suffix) {
		this.suffix = suffix;
	}
	public String getSuffix() { return suffix; }
}
