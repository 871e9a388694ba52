/*
 * Popup panel that takes its hide-on-outside-click flag from its XmlPopupPanel scheme and, on
 * Escape while visible, asks the main frame to hide it by scheme id.
 */
package net.garvetra.tso.ui.components;

import net.garvetra.tso.config.jaxb.ui.XmlPopupPanel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.events.EscapeKeyListener;

public class TsoPopupPanel extends TsoPanel implements EscapeKeyListener {
	public TsoPopupPanel(XmlPopupPanel scheme) {
		super(scheme);
	}

	public boolean isHideOnOutClick() {
		return ((XmlPopupPanel)scheme).isHideOnOutClick();
	}

	@Override
	public void onEscapePressed() {
		if (isVisible()) {
			MainFrame.getInstance().hidePopup(scheme.getId());
		}
	}
}
