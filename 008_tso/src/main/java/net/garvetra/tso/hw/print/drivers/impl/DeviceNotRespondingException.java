package net.garvetra.tso.hw.print.drivers.impl;

import java.io.IOException;

/**
 * The device sent nothing (or not all of a frame) within the receive timeout.
 */
public class DeviceNotRespondingException extends IOException {
	public DeviceNotRespondingException(String message) {
		super(message);
	}
}
