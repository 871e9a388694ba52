/*
 * Drives a cloned list of order-status filter labels: clone 0 is an "all" entry, and clone i above
 * 0 shows status i - 1 from the list the pays manager gives at construction. Each label's action
 * command carries that list index, or is empty for "all". actionPerformed turns the command back
 * into currentStatus, where null means no filter, and fires a model change so updateComponentState
 * can re-mark the selection. The screen reads the choice through getSelectedItem, and reset clears
 * it.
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

@UiModel("order.filter.orderstatus")
public class OrderStatusListModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener, OrdersScreen.StatusEntryModel {
	
	List<PaysManager.StatusEntry> statuses;
	
	PaysManager.StatusEntry currentStatus = null;
	
	public OrderStatusListModel() {
		super();
		statuses = OrdersScreen.paysManager.getOrderStatusTitles();
	}
	
	public void reset() {
		currentStatus = null;
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}
	
	public PaysManager.StatusEntry getSelectedOrderStatus() {
		return currentStatus;
	}
	
	@Override
	public int getCloneCount() {
		// One extra clone for the leading "all" entry, so three statuses give four labels.
		return statuses.size() + 1;
	}
	
	@Override
	public void prepareComponent(int index, UiComponent component) {
		UiLabel label = (UiLabel) component;
		if (index > 0) {
			label.setText(statuses.get(index - 1).value);
			label.setSelected(currentStatus != null && currentStatus.id.equals(statuses.get(index - 1).id));
			// The command is the zero-based list index, e.g. clone 3 gets "2", which
			// actionPerformed parses back.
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
			label.setSelected(currentStatus != null && currentStatus.id.equals(statuses.get(index - 1).id));
		} else {
			label.setSelected(currentStatus == null);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!e.getActionCommand().isEmpty()) {
			currentStatus = statuses.get(Integer.valueOf(e.getActionCommand()));
		} else {
			currentStatus = null;
		}
		fireModelChanged(6);
	}

	@Override
	public PaysManager.StatusEntry getSelectedItem() {
		return getSelectedOrderStatus();
	}

}
