/*
 * Holds two process-wide mode flags in static fields that any caller can read or set.
 */
package net.garvetra.tso.config.app;

public class GlobalData {
	/**
	 * Both flags start false; with no synchronization, updates across threads may be seen late.
	 */
	private static boolean vending;
	private static boolean basketScenario;

	public static boolean isVending() {
		return vending;
	}

	public static void setVending(boolean vending) {
		GlobalData.vending = vending;
	}
	
	public static boolean isBasketScenario() {
		return basketScenario;
	}

	public static void setBasketScenario(boolean basketScenario) {
		GlobalData.basketScenario = basketScenario;
	}

}
