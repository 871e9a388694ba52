/*
 * Shows the total discount over an order's product items as a main-currency price, and relays data
 * changes from the order contents model to its own listeners so the displayed text refreshes. The
 * sum is recomputed on every getText call.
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

public class OrderDetailsDiscountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
    private OrderContentsModel model;

    private Currency main = CurrencyManager.getMainCurrency();
    private NumberFormat fmt = CurrencyManager.getPriceFormater(main);

    public OrderDetailsDiscountModel(OrderContentsModel model) {
        this.model = model;
        // Forces at least the currency's standard decimals, so a zero total in a two-decimal
        // currency shows as 0.00, not 0.
        fmt.setMinimumFractionDigits(main.getDefaultFractionDigits());
        model.addModelDataListener(this);
    }

    @Override
    public String getText() {
        BigDecimal total = BigDecimal.ZERO;
        if (model != null) {
            for (OrderItem oi : model.items) {
                // Only product items carry a discount sum; other item kinds add nothing.
                if (oi instanceof  OrderProductItem) {
                    OrderProductItem pi = (OrderProductItem) oi;
                    total = total.add(new BigDecimal(pi.discountSum));
                }
            }
        }
        return fmt.format(total);
    }

    public void modelDataChanged(ModelChangedEvent e) {
        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }


}
