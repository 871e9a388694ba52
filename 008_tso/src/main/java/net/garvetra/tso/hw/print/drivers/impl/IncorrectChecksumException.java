package net.garvetra.tso.hw.print.drivers.impl;

import java.io.IOException;

/**
 * A frame from the device arrived with a wrong checksum.
 */
public class IncorrectChecksumException extends IOException {
	public IncorrectChecksumException(String message) {
		super(message);
	}
}
