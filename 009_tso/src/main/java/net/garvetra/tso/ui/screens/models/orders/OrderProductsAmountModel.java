/*
 * Shows the order's total sum as a price in the main currency and re-fires every change of the
 * order contents model as a data change, so a bound text control refreshes.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class OrderProductsAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
    private OrderContentsModel model;
    private Currency main = CurrencyManager.getMainCurrency();
    private NumberFormat fmt = CurrencyManager.getPriceFormater(main);

    public OrderProductsAmountModel(OrderContentsModel model) {
        this.model = model;
        // Forces the currency's usual decimals, so a whole sum such as 5 prints as "5.00" when
        // that currency uses two.
        fmt.setMinimumFractionDigits(main.getDefaultFractionDigits());
        model.addModelDataListener(this);
    }

    @Override
    public String getText() {
        BigDecimal total = BigDecimal.ZERO;

        // With no order info loaded, the total stays zero and prints as a zero price.
        if (model.getOrderInfo() != null) {
            total = new BigDecimal(model.getOrderInfo().sum);
        }

        return fmt.format(total);
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }
}
