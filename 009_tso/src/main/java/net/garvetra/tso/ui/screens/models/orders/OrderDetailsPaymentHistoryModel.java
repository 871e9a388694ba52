/*
 * Lists the payment status history of the order held by an OrderContentsModel, one cloned panel
 * per entry. The list is cached only when the contents model fires a data change. That event comes
 * from setOrderItems, so setPaymentStatusHistory must be called before it, and the list stays
 * empty until the first event.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.util.List;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;

public class OrderDetailsPaymentHistoryModel extends DefaultScrollableModel implements ModelDataListener {

	private static final String LABEL_OPERATION_NUMBER = "label.operation.number";
	private static final String LABEL_AMOUNT = "label.amount";
	private static final String LABEL_DESCRIPTION = "label.description";
	private static final String LABEL_DATE = "label.date";
	private OrderContentsModel model;
	private List<OrderStatusResponse.PaymentStatusHistory> payments;

	public OrderDetailsPaymentHistoryModel(OrderContentsModel model) {
		this.model = model;
		model.addModelDataListener(this);
	}

	@Override
	public int getTotalItems() {
		// A null cache, either before the first event or when no history was set, shows as an
		// empty list.
		return payments != null ? payments.size() : 0;
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		TsoPanel panel = (TsoPanel) component;
		OrderStatusResponse.PaymentStatusHistory ph = payments.get(nItem);

		UiLabel labelDate = (UiLabel) panel.getById(LABEL_DATE);
		UiLabel labelDescription = (UiLabel) panel.getById(LABEL_DESCRIPTION);
		UiLabel labelAmount = (UiLabel) panel.getById(LABEL_AMOUNT);
		UiLabel labelOperationNumber = (UiLabel) panel.getById(LABEL_OPERATION_NUMBER);

		// Each row shows the short date format, the translated status text and the operation
		// number; the amount column is fixed to "--".
		labelDate.setText(Utils.formattedShortDate(ph.time_create));
		labelDescription.setText(TextResources.getServerString(ph.paymentStatus.lang_data));
		labelAmount.setText("--");
		labelOperationNumber.setText(ph.operation_number);
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		System.out.println("OrderDetailsPaymentHistoryModel");
		// Keeps the same list object that the contents model holds, not a copy.
		payments = model.getPaymentStatusHistory();
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

}
