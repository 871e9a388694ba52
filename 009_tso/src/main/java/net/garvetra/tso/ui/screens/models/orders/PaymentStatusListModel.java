/*
 * Drives a cloned list of payment-status filter labels, built from the pay-status titles the pays
 * manager gives at construction, with an extra first label that selects all. Label i above 0
 * stands for entry i - 1 and carries that index as its action command, while the "all" label
 * carries an empty one. A click sets currentStatus to the indexed entry, or to null for no filter,
 * and fires a model change so updateComponentState can mark which label is selected.
 * getSelectedItem hands the choice to the screen, and reset clears it.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.OrdersScreen;

@UiModel("order.filter.paymentstatus")
public class PaymentStatusListModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener, OrdersScreen.StatusEntryModel {

	List<PaysManager.StatusEntry> paymentStatuses;
	
	PaysManager.StatusEntry currentStatus = null;
	
	public PaymentStatusListModel() {
		super();
		paymentStatuses = OrdersScreen.paysManager.getPayStatusTitles();
	}
	
	public void reset() {
		currentStatus = null;
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}
	
	public PaysManager.StatusEntry getSelectedPaymentStatus() {
		return currentStatus;
	}
	
	@Override
	public int getCloneCount() {
		return paymentStatuses.size() + 1;
	}
	
	@Override
	public void prepareComponent(int index, UiComponent component) {
		UiLabel label = (UiLabel) component;
		if (index > 0) {
			label.setText(paymentStatuses.get(index - 1).value);
			// Selection compares ids, so with no choice only the "all" label is marked.
			label.setSelected(currentStatus != null && currentStatus.id.equals(paymentStatuses.get(index - 1).id));
			label.setActionCommand(""+(index - 1));
		} else {
			label.setText(TextResources.getString("captions.order.all"));
			label.setSelected(currentStatus == null);
			label.setActionCommand("");
		}
		label.addActionListener(this);
	}
	
	@Override
	public void updateComponentState(int index, UiComponent component) {
		UiLabel label = (UiLabel) component;
        
		if (index > 0) {
			label.setSelected(currentStatus != null && currentStatus.id.equals(paymentStatuses.get(index - 1).id));
		} else {
			label.setSelected(currentStatus == null);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!e.getActionCommand().isEmpty()) {
			// The index text comes from prepareComponent, e.g. "0" picks the first payment status.
			currentStatus = paymentStatuses.get(Integer.valueOf(e.getActionCommand()));
		} else {
			currentStatus = null;
		}
		fireModelChanged(6);
	}
	
	@Override
	public PaysManager.StatusEntry getSelectedItem() {
		return getSelectedPaymentStatus();
	}

}
