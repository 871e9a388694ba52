/*
 * Repeats one element template as many times as a ComponentsCloningModel reports and keeps those
 * copies in step with the model. The constructor checks that the scheme names a model of that
 * type, registers for its events and builds the copies. layoutComponents stores the first scheme
 * element as the template that recreateComponents clones, so recreateComponents relies on
 * elementScheme being set. Model events either rebuild every copy or only refresh the state of the
 * existing ones.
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

public class UiClonePanel extends TsoPanel implements ModelDataListener {

    private static final long serialVersionUID = 1L;

    private XmlElement elementScheme;

    public UiClonePanel(XmlPanel scheme) {

        super(scheme);

        if (scheme.getModel() == null) {

            throw new UiSchemeErrorException("Model not specified for panel " + scheme.getId());
        }

        model = MainFrame.findModel(scheme.getModel());

        if (!(model instanceof ComponentsCloningModel)) {

            // Clone count, preparation and state updates all cast the model to
            // ComponentsCloningModel, so any other model type is rejected here.
            throw new UiSchemeErrorException("Model for " + scheme.getId() + " is " + model.getClass().getName()
                    + ". Expected ComponentsCloningModel");
        }

        // Registering before the first build means later model changes reach modelDataChanged.
        model.addModelDataListener(this);

        recreateComponents();
    }

    @Override
    protected void layoutComponents() throws UiSchemeErrorException {

        removeAll();

        if (scheme.getElements() == null || scheme.getElements().isEmpty()) {

            throw new UiSchemeErrorException("No internal elements for panel " + scheme.getId());
        }

        // Only the first element is used as the template; any further elements are ignored, and
        // the cast expects it to be an XmlElement.
        elementScheme = (XmlElement) scheme.getElements().get(0);
    }

    protected void recreateComponents() throws UiSchemeErrorException {

        removeAll();

        // A count of zero leaves the panel empty.
        int n = ((ComponentsCloningModel) model).getCloneCount();

        for (int i = 0; i < n; i++) {

            JComponent c = createComponent(elementScheme);

            // A composite copy stores its index as an Integer attribute under this key, so its
            // contents can tell which item they show.
            if (c instanceof UiCompositePanel) {

                ((UiCompositePanel) c).setAttribute("net.garvetra.tso.ui.model.DynamicItemsModel.position",
                        Integer.valueOf(i));
            }

            // The component is added before the model prepares it, so it is already inside the
            // panel when prepareComponent runs.
            addUiComponent(c, elementScheme);

            ((ComponentsCloningModel) model).prepareComponent(i, (UiComponent) c);
        }

        doLayout();
    }

    // bit 1: rebuild the components, bit 2: refresh their state
    @Override
    public void modelDataChanged(ModelChangedEvent e) {

        // Bit 1 wins: with a value of 3 only the rebuild runs, and prepareComponent sets up each
        // new copy anyway.
        if ((e.getWhatChanged() & 1) != 0) {

            recreateComponents();
        }

        else if ((e.getWhatChanged() & 2) != 0) {

            // Child i is passed as clone i because recreateComponents adds copies in index order;
            // each child is cast to UiComponent.
            for (int i = 0; i < getComponentCount(); i++) {

                ((ComponentsCloningModel) model).updateComponentState(i, (UiComponent) getComponent(i));
            }
        }
    }
}
