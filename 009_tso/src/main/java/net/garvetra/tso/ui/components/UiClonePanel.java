/*
 * Fills itself with one copy of its first scheme element for each item the cloning model reports.
 * Each copy is handed to the model by index to be filled in. When the model reports a data change,
 * all copies are rebuilt. A state-only change is pushed to the existing copies in place. Child
 * order equals model index, and `getClonedComponent` depends on that.
 */
package net.garvetra.tso.ui.components;

import javax.swing.JComponent;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.XmlElement;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;

/**
 * Panel that clones contained elements 
 */
public class UiClonePanel extends TsoPanel implements ModelDataListener {
	
	private static final long serialVersionUID = 1L;
	private XmlElement elementScheme;

	public UiClonePanel(XmlPanel scheme) {
		super(scheme);
		if (scheme.getModel() == null) {
			throw new UiSchemeErrorException("Model not specified for panel "+scheme.getId()); //$NON-NLS-1$
		}
		// Replaces any model set by the superclass with the one named in the scheme, and requires
		// it to be a `ComponentsCloningModel`.
		model = MainFrame.findModel(scheme.getModel());
		if (!(model instanceof ComponentsCloningModel)) {
			throw new UiSchemeErrorException("Model for "+scheme.getId()+" is "+model.getClass().getName()+". Expected ComponentsCloningModel"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		model.addModelDataListener(this);
		recreateComponents();
	}
	
	@Override
	public void layoutComponents() throws UiSchemeErrorException {
		removeAll();
		// Only the first element is used as the clone template; any further elements are ignored.
		if (scheme.getElements() == null || scheme.getElements().isEmpty()) {
			throw new UiSchemeErrorException("No internal elements for panel "+scheme.getId()); //$NON-NLS-1$
		}
		elementScheme = scheme.getElements().get(0);
	}
	
	/**
	 * Uses `elementScheme`, which only `layoutComponents` assigns. It clears all children first,
	 * so child index `i` is always clone `i`.
	 */
	protected void recreateComponents() throws UiSchemeErrorException {
		removeAll();
		int n = ((ComponentsCloningModel)model).getCloneCount();
		for (int i=0; i<n; i++) {
			JComponent c = createComponent(elementScheme);
			// Composite clones also get their index as an attribute, so nested components can find
			// their item position.
			if (c instanceof UiCompositePanel) {
				((UiCompositePanel)c).setAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position", i); //$NON-NLS-1$
			}
			addUiComponent(c, elementScheme);
			((ComponentsCloningModel)model).prepareComponent(i, (UiComponent)c);
		}			
		doLayout();
	}

	/**
	 * The clone at position n, in the order the model prepared them.
	 */
	public UiComponent getClonedComponent(int n) {
		return (UiComponent) getComponent(n);
	}
	
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// bit 1: set of objects changed, bit 2: values changed
		if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0) {
			recreateComponents();
		} else if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_STATE) != 0) {
			// State-only changes keep the existing children and ask the model to update each one
			// by index. When both flags are set, the full rebuild above wins.
			for (int i=0; i<getComponentCount(); i++) {
				((ComponentsCloningModel)model).updateComponentState(i, (UiComponent)getComponent(i));
			}
		}
	}
	
}
