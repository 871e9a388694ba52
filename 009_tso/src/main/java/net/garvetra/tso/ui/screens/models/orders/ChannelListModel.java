/*
 * Drives a row of clickable labels used as an order channel filter. The host clones one label per
 * entry, this model fills in each label's text, selection and action command, and a click stores
 * the chosen entry and notifies listeners. Index 0 means "all" and maps to a null selection. Every
 * other index is sent as its own number in the action command, and actionPerformed parses it back
 * to find the entry. reset clears the selection back to "all".
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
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

@UiModel("order.filter.channel")
public class ChannelListModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener, OrdersScreen.StatusEntryModel {
	
	/**
	 * Entries are told apart by their position, not their id, since all three carry id 0; the text
	 * of entry 0 is never read, because prepareComponent builds the "all" label from the resource
	 * directly.
	 */
	List<PaysManager.StatusEntry> channels = new ArrayList<PaysManager.StatusEntry>();
	PaysManager.StatusEntry currentChannel;

	public ChannelListModel() {
		channels.add(new PaysManager.StatusEntry(0, TextResources.getString("captions.order.all")));
		channels.add(new PaysManager.StatusEntry(0, TextResources.getString("captions.online")));
		channels.add(new PaysManager.StatusEntry(0, TextResources.getString("captions.offline")));
	}
	
	public void reset() {
		currentChannel = null;
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}
	
	public PaysManager.StatusEntry getSelectedChannel() {
		return currentChannel;
	}
	
	public int getCloneCount() {
		return channels.size();
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		UiLabel label = (UiLabel) component;
		// Only non-zero indexes get a numeric action command; the "all" label gets an empty one,
		// which actionPerformed treats as clearing the selection.
		if (nItem > 0) {
			label.setText(channels.get(nItem).value);
			label.setSelected(currentChannel != null && channels.get(nItem).equals(currentChannel));
		    label.setActionCommand(""+nItem);
		} else {
			label.setText(TextResources.getString("captions.order.all"));
			label.setSelected(currentChannel == null);
		    label.setActionCommand("");
		}
		label.addActionListener(this);
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
		UiLabel label = (UiLabel) component;
		if (nItem > 0) {
			// Must match the selection rule in prepareComponent, so that a refresh without
			// rebuilding highlights the same label.
			label.setSelected(currentChannel != null && channels.get(nItem).equals(currentChannel));
		} else {
			label.setSelected(currentChannel == null);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		// An empty command comes from the "all" label; any other command is an index written by
		// prepareComponent, e.g. "2" selects channels.get(2), the offline entry.
		if (!ev.getActionCommand().isEmpty()) {
		  currentChannel = channels.get(Integer.valueOf(ev.getActionCommand()));
		} else {
		  currentChannel = null;			
		}
		fireModelChanged(6);
	}

	@Override
	public PaysManager.StatusEntry getSelectedItem() {
		return getSelectedChannel();
	}


}
