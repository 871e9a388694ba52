/*
 * Stands in for a SNEK item dispenser without touching hardware: opening and closing do nothing,
 * dispensing only waits and logs the shelf and cell, and it reports no lift and no opened boxes.
 */
package net.garvetra.tso.hw.vending.drivers;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.vending.BoxDispenser;
import net.garvetra.tso.hw.vending.ItemDispenseException;

/**
 * Dummy item dispensing driver.
 */
public class SnekBoardDummy extends SnekBoard implements BoxDispenser {

	protected XmlVendingConfig config;
	
	public SnekBoardDummy(XmlVendingConfig config) {
		super(config);
	}

	@Override
	public void open() throws DeviceNotFoundException {
		/* do nothing */
	}

	@Override
	public void close() {
		/* do nothing */
	}

	@Override
	public void dispenseItem(int shelf, int cell) throws ItemDispenseException {
		// sleep() to emulate dispenser device delay!
		try {
			// Blocks the calling thread for two seconds on every dispense.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers; the dispense is still logged and returns
			// normally.
			Thread.currentThread().interrupt();
		}
		
		Main.logger.info("Dispensing emulation at shelf {}, cell {}", shelf, cell);
	}

	
	@Override
	public boolean isSnekBoard()
	{
		return false;
	}
	
	@Override
	public String getModelName() {
		return "SnekBoardDummy";
	}
	
	@Override
	public boolean hasLift() {
		return false;
	}

	@Override
	public void repositionLift(int level) throws IOException {
		System.err.println("repositionLift " + level);
	}
	
	@Override
	public Set<StorageBox> getOpenedBoxes() { 
		// Always empty, since this driver never opens a box.
		return Collections.emptySet();
	}
	
	@Override
	public VendingManager.DispenserType getType() {
		// Explicitly selects the BoxDispenser interface default implementation.
		return BoxDispenser.super.getType();
	}
	
}
