/*
 * Holds the provider and field being edited together with the chosen option value. The nested
 * SelectModel feeds one toggle button per option of a select-type field. Setting the provider or
 * the field fires a data-change event. Clicking a button writes that button's action command back
 * into selectedValue, and SelectModel then fires a state-change event.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValueOption;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;

public class ProviderEditModel extends DefaultUiModel {
	
	private XmlProvider provider;
	private ContentManager contentManager = Main.findService(ContentManager.class);
	private XmlProviderField field;
	private String selectedValue;
	
	public void setProvider(XmlProvider provider) {
		this.provider = provider;
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	/**
	 * Both values are replaced before the single event fires, so listeners see the new field
	 * together with its matching selection.
	 */
	public void setField(XmlProviderField field, String selectedValue) {
		this.field = field;
		this.selectedValue = selectedValue;
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}
	
	public String getSelectedValue() {
		return selectedValue;
	}
	
	public static class SelectModel extends DefaultFlipModel implements ActionListener{

		private ProviderEditModel model;

		public SelectModel(ProviderEditModel model) {
			this.model = model;
		}

		@Override
		public void preFetchPage(int nItemFrom, int nItemTo) {
		}

		@Override
		public int getTotalItems() {
			// Returns zero items unless both a provider and a field are set and the field is of
			// the select type, so no option buttons appear for other field types.
			if(model.provider == null || model.field == null || model.field.getFieldType() != FieldType.select)
				return 0;
			return model.field.getOptions() == null ? 0 : model.field.getOptions().size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			UiToggleButton btn = (UiToggleButton) component;
			// Expects nItem below getTotalItems(), which is zero when the options are null, so the
			// list is non-null here.
			XmlFieldValueOption option = model.field.getOptions().get(nItem);
			btn.setText(TextResources.getPaysString("field.option."+option.getTitle()));
			btn.setSelected(option.getValue().equals(model.selectedValue));
			btn.addActionListener(this);
			// The option value travels as the action command and is read back in actionPerformed.
			btn.setActionCommand(option.getValue());
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
			UiToggleButton btn = (UiToggleButton) component;
			XmlFieldValueOption option = model.field.getOptions().get(nItem);
			btn.setSelected(option.getValue().equals(model.selectedValue));		
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			model.selectedValue = e.getActionCommand();
			fireModelChanged(ModelChangedEvent.CHANGED_STATE);
		}
		
	}
	
}
