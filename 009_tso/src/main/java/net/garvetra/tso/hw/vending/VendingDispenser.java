package net.garvetra.tso.hw.vending;

import java.io.IOException;

import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

/**
 * Representation for any vending dispensers
 *
 */
public interface VendingDispenser extends PeripheralDevice {
	
	/**
	 * 
	 * Initialization (open ports, etc.). Called at device initialization
	 * @throws DeviceNotFoundException
	 * 
	 */
	void open() throws DeviceNotFoundException;
	
	/**
	 * Closing: release ports, etc. Called at device shutdown
	 */
	void close();
	
	/**
	 * Dispense item on shelf and cell position
	 */
	void dispenseItem(int shelf, int cell) throws ItemDispenseException;
	
	/**
	 * Get supported dispenser type
	 */
	VendingManager.DispenserType getType();
	
	/**
	 * @return true if SNEK board is in use
	 */
	default boolean isSnekBoard() {
		// The default is false. Drivers that run on that board override it.
		return false;
	}
	
	/**
	 * Spiral dispensers robotics
	 */
	public interface SpiralDispense extends VendingDispenser {
	
		/**
		 * @return true if dispenser has moveable table
		 */
		boolean hasLift();
		
		/**
		 * Move to specified table height level
		 * @param level
		 */
		void repositionLift(int level) throws IOException;
		
		/**
		 * Every spiral dispenser reports SPIRALS unless an implementation overrides this again.
		 */
		@Override
		default VendingManager.DispenserType getType() {
			return VendingManager.DispenserType.SPIRALS;
		}		
		
	}
	
}
