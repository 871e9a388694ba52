/*
 * Feeds a list of search suggestions into cloned label components and passes a click on any of
 * them to the registered listeners. setSuggestions replaces the list and fires a data change,
 * after which the clone count and each label's text follow the new list. Each label's action
 * command carries its suggestion text back through actionPerformed.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;

public class SearchSuggestModel extends DefaultUiModel implements ComponentsCloningModel,
		ActionListener {
	private List<String> suggestions = new ArrayList<String>();
	/**
	 * A set, so adding the same listener twice registers it once, and the order in which listeners
	 * are notified is not defined.
	 */
	private Set<SuggestionListener> suggestionListeners = new HashSet<SearchSuggestModel.SuggestionListener>();
	
	@Override
	public int getCloneCount() {
		return suggestions.size();
	}

	@Override
	public void prepareComponent(int n, UiComponent component) {
		UiLabel label = (UiLabel)component;
		label.setText(suggestions.get(n));
		label.setActionCommand(suggestions.get(n));
		label.addActionListener(this);
	}

	@Override
	public void updateComponentState(int n, UiComponent component) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (SuggestionListener l : suggestionListeners) {
			l.suggestionSelected(e.getActionCommand());
		}
	}
	
	
	public void setSuggestions(List<String> l) {
		// List equality depends on order, so the same strings in a new order still count as a
		// change. Identical content fires nothing, and the elements are copied, so later edits to
		// the caller's list do not reach the model.
		if (!this.suggestions.equals(l)) {
			suggestions.clear();
			suggestions.addAll(l);
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	}

	public void addSuggestionListener(SuggestionListener l) {
		suggestionListeners.add(l);
	}
	
	
	public interface SuggestionListener {
		public void suggestionSelected(String suggestion);
	}
}
