/*
 * Shows the order total as text: the sum of price times quantity over the product lines, formatted
 * in the main currency. The total is recomputed on each getText call and re-announced whenever the
 * contents model fires a data change.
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

public class OrderDetailsTotalAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
	
	private OrderContentsModel model;	
	private Currency main = CurrencyManager.getMainCurrency();
	private NumberFormat fmt = CurrencyManager.getPriceFormater(main);
	
	public OrderDetailsTotalAmountModel(OrderContentsModel model) {
		this.model = model;
		// Forces at least the currency's default decimals, so a whole amount such as 5 in a
		// two-decimal currency is shown with two decimals.
		fmt.setMinimumFractionDigits(main.getDefaultFractionDigits());
		model.addModelDataListener(this);
	}
	
	public BigDecimal getTotalAmount() {
		BigDecimal total = BigDecimal.ZERO;
		if (model != null) {
		  for (OrderItem it:model.items) {
			 if (it instanceof OrderProductItem) {
				OrderProductItem oit = (OrderProductItem)it;
				 // Uses the discounted price, not the base price; e.g. 2 × 8.50 plus 1 × 3.00
				 // gives 20.00. Service items are skipped.
				 total = total.add(oit.price.multiply(oit.quantity));
			 }
		  }
		}
		return total;
	}

	@Override
	public String getText() {
		return fmt.format(getTotalAmount());
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);	
	}

}
