/*
 * Declares what an illumination driver offers: a steady colour, blinking, a READY or NO_LINK
 * state, and opening and closing.
 */
package net.garvetra.tso.hw.illumination;

import java.awt.Color;

import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

public interface IlluminationDevice extends PeripheralDevice {

	void illuminate(Color color);

	public void blink(Color color, int period, int count);

	State getDeviceState();
	
	public void open() throws DeviceNotFoundException;
	public void close();

	public enum State {
		READY, NO_LINK
	}
}
