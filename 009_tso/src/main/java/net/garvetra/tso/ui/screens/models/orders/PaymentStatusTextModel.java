/*
 * Returns the order's payment status text as read at each call; it registers no listener, so it
 * fires no change events itself.
 */
package net.garvetra.tso.ui.screens.models.orders;

import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class PaymentStatusTextModel extends DefaultUiModel implements UiTextModel {
    private OrderContentsModel model;


    public PaymentStatusTextModel(OrderContentsModel model) {
        this.model = model;
    }


    @Override
    public String getText() {
        return model.paymentStatusText;
    }

}
