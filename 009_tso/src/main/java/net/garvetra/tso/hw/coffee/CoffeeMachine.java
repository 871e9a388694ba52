package net.garvetra.tso.hw.coffee;

import net.garvetra.tso.hw.DeviceNotFoundException;

public interface CoffeeMachine {
	
	enum CoffeeMachineStatus {off, on, ready, error}
	
	enum ControllerStatus {works, not_work}

	enum RouterStatus {works, not_work}
	
	/**
	 * Values reported by getState.
	 */
	enum State {READY, NO_WATER, NO_COFFEE, NO_OTHER, NO_LINK}
	
	@SuppressWarnings("serial")
	public static class CoffeeException extends Exception {
		public CoffeeException(String message, Throwable cause) {
			super(message, cause);
		}
		public CoffeeException(String message) {
			super(message);
		}
	}

	/**
	 * Initialisation. Coffee machine is either ready to take requests after this call or something is wrong.
	 * @param displayListener
	 * @throws DeviceNotFoundException if coffee machine or router are not acessible or not not functional
	 */
	void open(CoffeeDisplayListener displayListener) throws DeviceNotFoundException;

	/**
	 * Stops everything and closes connection to coffee machine
	 */
	void close();

	/**
	 * Provides informative state of the coffee machine
	 */
	State getState();

	ControllerStatus getControllerStatus();

	RouterStatus getRouterStatus();
	
	/**
	 * Makes a cup of coffee.
	 * @param plu - recipe. For example: 2, 10, 21.
	 * @throws CoffeeException
	 */
	void makeCoffee(String plu, String options, CoffeeProcessListener eventListener)
			throws CoffeeException;

	String getInfoPrefix();
	
	/**
	 * Receives brewing progress as a percentage while makeCoffee runs.
	 */
	interface CoffeeProcessListener {
		void onCoffeeProgress(int percent);
	}
	
	/**
	 * Both callbacks default to no-ops, so implementers override only the events they need.
	 */
	interface CoffeeEventListener {
		default void onDoorClosed() {}
		default void onCoffeePressed(String plu) {}
	}
	
	interface CoffeeDisplayListener {
		/**
		 * Receives the text shown on one display line, identified by its line number.
		 */
		void onDisplayText(int line, String text);
	}

	/**
	 * Buttons are addressed by panel position plus an index, and getButtonsCount gives the number
	 * of buttons at each position.
	 */
	interface CoffeeContoller {
		
		int getButtonsCount(ButtonPosition position);

		int getDisplayLines();

		String getDisplayLine(int line);

		void pushButton(ButtonPosition position, int button);

		boolean isButtonLit(ButtonPosition position, int button);

		enum ButtonPosition {
			LEFT, RIGHT, SERVICE
		}
	}

}
