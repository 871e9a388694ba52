package net.garvetra.tso.hw.cashin;

import java.math.BigDecimal;

import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

/**
 * Bill validator abstraction. The driver reports each accepted bill to its listener.
 */
public interface CashInDriver extends ConfigurableDevice, PeripheralDevice {

	public void setListener(CashInController listener);

	public void open() throws DeviceNotFoundException;

	public void close();

	/**
	 * Allows or forbids the device to take in money.
	 */
	public void enableCashInput(boolean enable);

	public State getDeviceState();

	/**
	 * Resets the device; false if it did not answer.
	 */
	public boolean reset();

	public static enum State {
		not_connected,
		ready,
		disabled,
		failure,
		jammed,
		cassete_full,
		cassete_removed
	}

	/**
	 * For validators that keep some notes in a recycler to pay them out as change.
	 */
	public interface NoteRecyclable {
		/**
		 * Returns how many notes were actually paid out, which may be fewer than count.
		 */
		public int payout(BigDecimal value, int count);

		public void moveNotesToCashBox();
	}
}
