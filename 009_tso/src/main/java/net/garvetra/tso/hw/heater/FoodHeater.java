package net.garvetra.tso.hw.heater;

import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;

/**
 * Microwave oven
 */
public interface FoodHeater extends PeripheralDevice {
	void open() throws DeviceNotFoundException;
	void close();
	/** turn on light */
	void turnOnLight(int seconds) throws HeaterException;
	/** turn off light */
	void turnOffLight() throws HeaterException;
	/** turn on fan */
	void turnOnFan(int seconds) throws HeaterException;
	/** turn off fan */
	void turnOffFan() throws HeaterException;
	/** heat on */
	void heatOn(int power, int seconds) throws HeaterException;
	/** Stop all operations */
	void heatOff();
	/** Listener methods could be called in different thread >or not< */ 
	void setListener(HeaterListener listener);
	void removeListener();
	State getState();
	
	/**
	 * READY or NO_LINK; the TCP/IP driver decides this by probing its link.
	 */
	static enum State {READY, NO_LINK};
	
	/**
	 * The TCP/IP driver calls these from inside heatOn, on the caller's thread, while heatOn
	 * blocks.
	 */
	static interface HeaterListener {
		/**
		 * remainingSeconds counts down once per tick and never goes below zero.
		 */
		void heatTick(int remainingSeconds);
		/** called at finish heating loop */
		void heatFinished(boolean hadErrors);
		/** heat is started = confirmed by the controller */
		void heatStarted();
	}
}
