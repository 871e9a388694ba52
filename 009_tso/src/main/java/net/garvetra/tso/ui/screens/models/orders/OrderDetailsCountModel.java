/*
 * Shows the total piece count of an order's product lines as text. The count is recomputed on
 * every getText call from the contents model's items, and is re-announced to this model's own
 * listeners whenever the contents model fires a data change.
 */
package net.garvetra.tso.ui.screens.models.orders;

import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class OrderDetailsCountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
	
	private OrderContentsModel model;
	
	public OrderDetailsCountModel(OrderContentsModel model) {
		this.model = model;
		model.addModelDataListener(this);
	}
	
	@Override
	public String getText() {
		int total = 0;
		if (model != null) {
		  for (OrderItem it:model.items) {
			 if (it instanceof OrderProductItem) {
				 // Fractions are cut off by intValue, e.g. quantities 2 and 1.5 add up to 3;
				 // service items are not counted.
				 total += ((OrderProductItem)it).quantity.intValue(); 
			 }
		  }
		}
		// The number is followed directly by the localized unit string, with no separator added
		// here.
		return "" + total + TextResources.getString("offer.unit.piece");
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

}
