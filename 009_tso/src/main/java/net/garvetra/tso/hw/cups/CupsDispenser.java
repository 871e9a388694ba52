/*
 * Contract for a cup-dispensing peripheral: open connects or shows the device, getDeviceState
 * polls readiness, dispenseCup delivers one cup per call, and close releases the device. A failed
 * dispense surfaces as CupDispenseException with a reason message.
 */
package net.garvetra.tso.hw.cups;

import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

public interface CupsDispenser extends PeripheralDevice {
	public enum State {READY, NO_LINK, NO_CUPS}

	boolean dispenseCup() throws CupDispenseException;
	State getDeviceState();
	void open() throws DeviceNotFoundException;
	void close();
	
	public static final int ERROR_NOT_DISPENSED = 1;
	public static final int ERROR_DRIVE_SENSOR = 2;
	public static final int ERROR_ROTATE_TIMEOUT = 3;
	public static final int ERROR_DISPENSE_SENSOR = 4;
}
