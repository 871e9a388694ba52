/*
 * Counts the order's service items and shows the count as integer text, re-firing each order model
 * change as a data change.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.text.NumberFormat;

import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class OrderServicesCountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
    private OrderContentsModel model;

    public OrderServicesCountModel(OrderContentsModel model) {
        this.model = model;
        model.addModelDataListener(this);
    }

    @Override
    public String getText() {
        // A fresh locale-dependent integer format on each call, so 1234 may print as "1,234".
        NumberFormat fmt = NumberFormat.getIntegerInstance();
        int n = 0;
        for (OrderItem item : model.items) {
            // Product items are skipped, and an empty item list yields "0".
            if (item instanceof OrderServiceItem) {
                n++;
            }
        }
        return fmt.format(n);
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }
}
