/*
 * Adds up the amounts of all service items in an order, converting each from its own currency into
 * the main currency, and shows the sum as a price; order changes are re-fired as data changes.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class OrderServicesAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
    private OrderContentsModel model;
    /**
     * Instance used only for convert, while the main currency and the formatter come from static
     * calls.
     */
    private CurrencyManager currencyManager;
    private Currency main = CurrencyManager.getMainCurrency();
    private NumberFormat fmt = CurrencyManager.getPriceFormater(main);

    public OrderServicesAmountModel(OrderContentsModel model) {
        this.model = model;
        fmt.setMinimumFractionDigits(main.getDefaultFractionDigits());
        // Set before the listener is registered, because getText needs it for any non-empty order.
        currencyManager = Main.findService(CurrencyManager.class);
        model.addModelDataListener(this);
    }

    @Override
    public String getText() {
        BigDecimal total = BigDecimal.ZERO;
        // With no service items the sum stays zero.
        for (OrderItem item : model.items) {
            if (item instanceof OrderServiceItem) {
                // If one item holds 10 in the main currency and convert turns another item's 5
                // into 4, the total reads 14.
                total = total.add(currencyManager.convert(((OrderServiceItem) item).currency, main, ((OrderServiceItem) item).amount));
            }
        }
        return fmt.format(total);
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }
}
