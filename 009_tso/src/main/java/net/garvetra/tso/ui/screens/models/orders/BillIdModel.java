/*
 * Exposes the bill id held by a shared order contents model as text for a UI text component, read
 * fresh on each call.
 */
package net.garvetra.tso.ui.screens.models.orders;

import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class BillIdModel extends DefaultUiModel implements UiTextModel {

    private OrderContentsModel model;

    public BillIdModel(OrderContentsModel model) {
        this.model = model;
    }

    @Override
    public String getText() {
        return model.billId;
    }
}
