/*
 * Lists the order status history of an OrderContentsModel, one cloned panel per entry with a date
 * and a translated title. The list is re-read only when the contents model fires a data change,
 * which setOrderItems triggers. setOrderStatusHistory must therefore be called before
 * setOrderItems, or the list stays empty or out of date.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.util.List;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;

public class OrderDetailsStatusModel extends DefaultScrollableModel implements ModelDataListener { 

	private static final String LABEL_TITLE = "label.title";
	private static final String LABEL_DATETIME = "label.datetime";
	private OrderContentsModel model;
	private List<OrderStatusResponse.OrderStatusHistory> statuses;
	
	public OrderDetailsStatusModel(OrderContentsModel model) {
		this.model = model;
		model.addModelDataListener(this);
	}	

	@Override
	public int getTotalItems() {
		// Null before the first event, or when no history was set, so the list counts as empty.
		return statuses != null ? statuses.size() : 0;
	}	

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		TsoPanel panel = (TsoPanel) component;
		OrderStatusResponse.OrderStatusHistory oh = statuses.get(nItem);

        UiLabel labelDateTime = (UiLabel) panel.getById(LABEL_DATETIME);
        UiLabel labelTitle = (UiLabel) panel.getById(LABEL_TITLE);

        labelDateTime.setText(Utils.formattedShortDate(oh.time_create));
        // The title comes from the status's lang_data through the server-string lookup.
        labelTitle.setText(TextResources.getServerString(oh.orderStatus.lang_data));
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
		
	}
	
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		System.out.println("OrderDetailsStatusModel");
		// Keeps the same list object that the contents model holds, not a copy.
		statuses = model.getOrderStatusHistory();
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}	
	
}
