/*
 * Screen context carrying one basket item number, which stays zero here.
 */
package net.garvetra.tso.ui.screens.context;

public class BasketContext implements ScreenContext {

	public BasketContext() {
	}


	public int getnCurrentBasketItem() {
		return nCurrentBasketItem;
	}

	private int nCurrentBasketItem;


}
