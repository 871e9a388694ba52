/*
 * Keeps a formatted text of the total order amount in step with an orders model. On each data
 * change it formats the total, or zero when there are no items, and fires its own event so bound
 * text views refresh. getText returns null until the first change arrives.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.text.NumberFormat;

import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class TotalOrdersAmount
        extends DefaultUiModel
        implements UiTextModel, ModelDataListener
{

    private OrdersModel ordersModel;
    private String text;
    private NumberFormat fmt;

    public TotalOrdersAmount(OrdersModel ordersModel) {
        this.ordersModel = ordersModel;
        ordersModel.addModelDataListener(this);
        fmt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
        // Fixes the fraction digits to the currency default, e.g. with 2 digits an amount of 12.5
        // shows as 12.50.
        fmt.setMinimumFractionDigits(CurrencyManager.getMainCurrency().getDefaultFractionDigits());
        fmt.setMaximumFractionDigits(CurrencyManager.getMainCurrency().getDefaultFractionDigits());
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        if(ordersModel.getTotalItems()>0) {
            text = fmt.format(ordersModel.totalAmount);
        } else
            text = fmt.format(0L);

        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }
}
