package net.garvetra.tso.ui.screens.models.orders;

import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

/**
 * Registers no listener and reads the order status text on each call.
 */
public class StatusTextModel extends DefaultUiModel implements UiTextModel {
    private OrderContentsModel model;


    public StatusTextModel(OrderContentsModel model) {
        this.model = model;
    }


    @Override
    public String getText() {
        return model.orderStatusText;
    }
}
