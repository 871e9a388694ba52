/*
 * Makes a refund control visible only while the order's payment status id equals 2, and forwards
 * the order model's changes.
 */
package net.garvetra.tso.ui.screens.models.orders;

import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;

public class OrderRefundModel extends DefaultUiModel implements UiVisibilityModel, ModelDataListener {
    private OrderContentsModel model;

    public OrderRefundModel(OrderContentsModel m) {
        model = m;
        m.addModelDataListener(this);
    }

    @Override
    public boolean isVisible() {
        System.out.println(model.paymentStatusId);
        // The check is redone on each call, so it follows the current status.
        return model.paymentStatusId == 2;
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // Passes on the incoming event's kind unchanged, where the text models always report
        // CHANGED_DATA.
        this.fireModelChanged(e.getWhatChanged());
    }
}
