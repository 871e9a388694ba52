/*
 * Contract for coin dispenser drivers: open the device, poll its State, dispense a count of coins
 * of one value, and close it when finished.
 */
package net.garvetra.tso.hw.hopper;

import java.math.BigDecimal;

import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

public interface CoinDispenserDriver extends ConfigurableDevice, PeripheralDevice {
	
	public void open() throws DeviceNotFoundException;

	public State getDeviceState();

	public void close();

	public static enum State { 
		not_connected, 
		ready, 
		failure, 
		empty
	}	

	public int dispense(BigDecimal value, int count);
}
