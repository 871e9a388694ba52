/*
 * Makes a scheme-built button act as a toggle, joining the container's named ButtonGroup when
 * added to a UiCompositePanel and leaving it when removed. Buttons whose scheme has no group id
 * stay independent toggles.
 */
package net.garvetra.tso.ui.components;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

import net.garvetra.tso.config.jaxb.ui.XmlToggleButton;

public class UiToggleButton extends UiButton {
    private static final long serialVersionUID = 1L;

    public UiToggleButton(XmlToggleButton scheme) {
	super(scheme);
	// Swapping in a toggle model gives the button a persistent selected state instead of a
	// momentary press.
	setModel(new JToggleButton.ToggleButtonModel());
    }

    @Override
    public void componentAdded(UiCompositePanel container) {
	String groupId = ((XmlToggleButton) buttonScheme).getGroup();
	if (groupId == null) {
	    return;
	}

	ButtonGroup g = container.getButtonGroup(groupId);

	((JToggleButton.ToggleButtonModel) getModel()).setGroup(g);
	g.add(this);
    }

    @Override
    public void componentRemoved(UiCompositePanel container) {
	String groupId = ((XmlToggleButton) buttonScheme).getGroup();
	if (groupId == null) {
	    return;
	}

	ButtonGroup g = container.getButtonGroup(groupId);
	g.remove(this);
    }
}
