/*
 * Specialises the vending dispenser contract for box dispensers. Such a dispenser reports its type
 * as BOXES and exposes the set of opened boxes, each identified by a board and channel pair.
 */
package net.garvetra.tso.hw.vending;

import java.util.Set;

import net.garvetra.tso.core.VendingManager;

/**
 * Representation for digital boxes vending dispensers (valuables, packages)
 */
public interface BoxDispenser extends VendingDispenser {
	
	Set<StorageBox> getOpenedBoxes();
	
	@Override
	default VendingManager.DispenserType getType() {
		return VendingManager.DispenserType.BOXES;
	}

	public static class StorageBox {
		
		private int board, channel;

		public StorageBox(int board, int channel) {
			this.board = board;
			this.channel = channel;
		}

		public int getBoard() {
			return board;
		}

		public int getChannel() {
			return channel;
		}

		@Override
		public String toString() {
			// Board 2, channel 5 renders as "2-5".
			return board + "-" + channel;
		}		
		
	}
	
}
