/*
 * Supplies the order number stored in a shared order contents model as display text, read fresh on
 * each call.
 */
package net.garvetra.tso.ui.screens.models.orders;

import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class OrderIdModel extends DefaultUiModel implements UiTextModel {

    private OrderContentsModel model;

    public OrderIdModel(OrderContentsModel model) {
        this.model = model;
    }

    @Override
    public String getText() {
        return model.orderNumber;
    }
}
