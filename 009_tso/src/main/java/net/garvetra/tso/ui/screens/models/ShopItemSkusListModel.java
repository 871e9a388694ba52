/*
 * Shows the SKU variants of one variant type as cloned labels and tracks which one is selected.
 * setTypeAndDefaultValue loads the map and the initial choice, and reset clears both; each of
 * these fires CHANGED_DATA. A label click sends the variant id as its action command, which is
 * looked up in the map to change the selection, followed by CHANGED_STATE. Clone positions follow
 * the iteration order of the map's values.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;

import net.garvetra.tso.core.ShopItemSkusManager.ShopItemVariant;
import net.garvetra.tso.core.ShopItemSkusManager.ShopItemVariantType;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;

public class ShopItemSkusListModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener
{
	@UiAutowire 
	private ShopManager shopManager;
	
	private ShopItemVariantType type;
	private Map<Integer, ShopItemVariant> skus;
	private ShopItemVariant selectedSku;
	private boolean isSetListener = false;

	public ShopItemSkusListModel() {
	}

	public void reset() {
		selectedSku = null;
		skus = null;
		isSetListener = false;

		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	@Override
	public int getCloneCount() {
		if(skus!=null) return skus.size();
		return 0;
	}

	@Override
	public void prepareComponent(int n, UiComponent component) {
		System.out.println("ShopItemSkusListModel prepareComponent");
		UiLabel l = (UiLabel) component; 
		// The values list is rebuilt on each call, so index n is the nth value in map order.
		// Clones exist only when skus is non-null, because getCloneCount returns 0 otherwise.
		ShopItemVariant var = new ArrayList<>(skus.values()).get(n); 
		l.setText(var.name);
		l.setSelected( selectedSku != null && var.id.equals(selectedSku.id) );
		l.setActionCommand( Integer.toString(var.id) ); 

		l.addActionListener(this);
	}

	@Override
	public void updateComponentState(int n, UiComponent component) {
		UiLabel l = (UiLabel) component;
		if(n>0){// the first entry is selected when nothing is chosen
			ShopItemVariant var = new ArrayList<>(skus.values()).get(n);
			l.setSelected( selectedSku != null && var.id.equals(selectedSku.id) );
		} else l.setSelected( selectedSku == null || new ArrayList<>(skus.values()).get(0).id.equals(selectedSku.id) );
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// An empty or missing command clears the selection.
		if( e.getActionCommand() != null && !e.getActionCommand().isEmpty() ) selectedSku = skus.get(Integer.valueOf(e.getActionCommand()));
			else selectedSku = null;
		
		
		fireModelChanged(ModelChangedEvent.CHANGED_STATE);

	}

	public void setTypeAndDefaultValue( ShopItemVariantType type, Integer defaultId ){
		this.type = type;
		skus = type.skus;
		// A default id that is not in the map leaves nothing selected, so updateComponentState
		// marks the first label.
		selectedSku = skus.get( defaultId );

		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	public ShopItemVariantType getType(){
		return type;
	}

	public ShopItemVariant getSelectedSku(){
		return selectedSku;
	}

	public void clearDataListeners(){
		// Removes every data listener registered on this model, which is the dataListeners list
		// kept by DefaultUiModel.
		dataListeners.clear();
	}
	public boolean isSetDataListener(){
		// Returns the old flag and then sets it to true, so the first call after construction or
		// reset returns false and later calls return true.
		try{return isSetListener;}
		finally{
			isSetListener = true;
		}
	}
}
