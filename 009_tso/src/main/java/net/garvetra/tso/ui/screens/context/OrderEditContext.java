/*
 * Order-edit context reusing the check-order short and full numbers unchanged.
 */
package net.garvetra.tso.ui.screens.context;

public class OrderEditContext extends CheckOrderContext {

	public OrderEditContext(String shortNumber, String orderNumber) {
		super(shortNumber, orderNumber);
	}
}
