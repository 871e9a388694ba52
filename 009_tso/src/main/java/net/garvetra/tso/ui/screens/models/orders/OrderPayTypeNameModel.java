/*
 * Gives the title of the order's payment method as text, falling back to a localized unknown
 * caption when no method is set.
 */
package net.garvetra.tso.ui.screens.models.orders;

import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class OrderPayTypeNameModel extends DefaultUiModel implements UiTextModel {

    private OrderContentsModel model;

    public OrderPayTypeNameModel(OrderContentsModel model) {
        this.model = model;
    }

    @Override
    public String getText() {
        return model.payMethod == null ? TextResources.getString("captions.unknown") : model.payMethod.getTitle();
    }
}
