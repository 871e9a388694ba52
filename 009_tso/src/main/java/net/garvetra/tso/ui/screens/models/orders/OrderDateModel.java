/*
 * Formats the order date from a shared order contents model as text, using a medium date and short
 * time in the default locale.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.text.DateFormat;

import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class OrderDateModel extends DefaultUiModel implements UiTextModel {

    private OrderContentsModel model;

    public OrderDateModel(OrderContentsModel model) {
        this.model = model;
    }

    @Override
    public String getText() {
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // A null date gives an empty string instead of a formatting error.
        return model.orderDate == null ? "" : fmt.format(model.orderDate);
    }
}
