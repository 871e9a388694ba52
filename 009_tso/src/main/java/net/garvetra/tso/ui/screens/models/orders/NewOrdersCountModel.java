/*
 * Counts orders that were reported as new but not yet viewed, and exposes that count as label text
 * and as visibility. addNewOrder records an order as unviewed, and changeStatusToViewed marks a
 * known order as viewed. Both notify listeners so that the text is read again. The map is a
 * ConcurrentHashMap, so the loop in getText does not throw if another thread adds an entry while
 * it runs.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.screens.OrdersScreen;

@UiModel("newOrdersCountModel")
public class NewOrdersCountModel extends DefaultUiModel implements UiTextModel, UiVisibilityModel {
	
	public Map<String, Boolean> serverOrders = new ConcurrentHashMap<>();
	String text = "";

	public NewOrdersCountModel() {
	}	
	
	public void changeStatusToViewed(String orderNumber) {
		System.out.println( "changeStatusToViewed " + orderNumber);
		// Numbers that were never added are ignored, so viewing an order never creates an entry.
		if (serverOrders.containsKey(orderNumber)) {
			serverOrders.put(orderNumber, true);
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);	
		}
	}

	public void addNewOrder(String orderNumber) {
		System.out.println( "addNewOrder " + orderNumber);
		// Adding a number that is already present resets it to unviewed.
		serverOrders.put(orderNumber, false);
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	@Override
	public String getText() {
		int count = 0;
		for (Boolean b:serverOrders.values()) {
			if (!b) count ++;
		}
	    return "" + count;
	}

	public boolean containsKey(String order_number) {
		return serverOrders.containsKey(order_number);
	}

	@Override
	public boolean isVisible() {
		// Hidden when nothing is unviewed or when the screen config is in self-service mode; the
		// "0" check depends on the exact output of getText.
		return !getText().equals("0") && !OrdersScreen.config.isYourselfService();
	}

}
