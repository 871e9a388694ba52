package net.garvetra.tso.ui.screens.models.orders;

import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

/**
 * Reads the order status text on each call and passes on the order's changes, so a label bound to
 * it redraws.
 */
public class StatusTextModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
    private OrderContentsModel model;


    public StatusTextModel(OrderContentsModel model) {
        this.model = model;
        model.addModelDataListener(this);
    }


    @Override
    public String getText() {
        return model.orderStatusText;
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }
}
