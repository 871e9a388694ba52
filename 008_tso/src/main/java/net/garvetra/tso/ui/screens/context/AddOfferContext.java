/*
 * Holds a barcode together with an ActionAfter choice. Both are set once by the constructor and
 * are only read back afterwards, because no method reassigns either field.
 */
package net.garvetra.tso.ui.screens.context;

public class AddOfferContext implements ScreenContext {

	private String barcode;
	private ActionAfter actionAfter;
	
	public enum ActionAfter {
		navigateTo,
		addToBasket
	};
	
	public AddOfferContext(String barcode, ActionAfter actionAfter) {
		super();
		this.barcode = barcode;
		this.actionAfter = actionAfter;
	}

	public String getBarcode() {
		return barcode;
	}
	
	public ActionAfter getActionAfter() {
		return actionAfter;
	}
	
}
