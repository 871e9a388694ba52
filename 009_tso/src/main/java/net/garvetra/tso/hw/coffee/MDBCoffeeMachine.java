package net.garvetra.tso.hw.coffee;

/**
 * Interface for Coffee machines connected to MDB bus - they are controlled by cash controllers, have to follow protocols of vending machines
 *
 */
public interface MDBCoffeeMachine {

	/**
	 * When coffee machine informs cash controller that it's at the main screen and can be idle after some inactivity,
	 * cash controller sends this request to enable/disable automatic transition to the idle mode in the coffee machine.
	 * @param atMainScreen
	 */
	void atMainScreen(boolean atMainScreen);

	/**
	 * At the main screen, vending machines accept user's selection via buttons. However coffee machine never needs this,
	 * buttons are implemented inside. Cash controller uses this method to inform coffee machine that it's time to start brewing.
	 * Coffee machine resets it's selection to prevent user from further interactions while brewing the coffee.
	 */
	void cancelSelection();

}
