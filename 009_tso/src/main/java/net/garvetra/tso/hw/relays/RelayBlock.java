/*
 * Contract for a block of numbered relay channels that is opened, switched per channel, then
 * closed.
 */
package net.garvetra.tso.hw.relays;

import net.garvetra.tso.hw.DeviceNotFoundException;

public interface RelayBlock {

	public void open() throws DeviceNotFoundException;
	
	public void setState(int channel, boolean open);
	
	public void close();
	
	public int getChannels();
	
}
